/*
 * Exercises the MMS wire classes directly over loopback sockets with no agent running. A submit
 * built by LGUMMSPacket is read back whole on the accepted side, and LGUIMOMMSPacket's waitMessage
 * is checked against a read timeout and then a peer close.
 */
package priralio.mms;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;
import priralio.mms.api.imo.LGUIMOMMSPacket;

/** The MMS wire classes' own rules. */
public class MmsWireTest {

	@Test
	void submitWithFileAndStreamAttachmentsArrivesWhole() throws Exception {
		// Seed 7 makes the random image the same on every run, so it can be compared byte for
		// byte.
		byte[] image = new byte[70000];
		new java.util.Random(7).nextBytes(image);
		Path file = Files.createTempFile("picture", ".jpg");
		Files.write(file, image);
		byte[] text = "x".repeat(2500).getBytes();
		try (ServerSocket server = new ServerSocket(0)) {
			LGUMMSPacket client = new LGUMMSPacket("127.0.0.1", server.getLocalPort());
			assertTrue(client.makeSocket(0));
			Socket accepted = server.accept();
			Attach a1 = new Attach();
			a1.setAttachFileName(file.toString());
			Attach a2 = new Attach();
			a2.setAttachStream(text);
			a2.setAttachType("T");
			List<MMSRcv> rcv = new ArrayList<>(List.of(new MMSRcv("01012345678", "0212345678")));
			// SubmitReq returns 0 on success. Field names carry a 1-based index, such as
			// AttachData + 2 for the second attachment.
			assertEquals(0, client.SubmitReq("42", "1", "p", "TI", "id", "subject", "body", "0212345678",
					new ArrayList<>(rcv), new ArrayList<>(List.of(a1, a2))));

			LGUMMSPacket line = new LGUMMSPacket(accepted);
			assertEquals("c", line.waitMessage());
			assertEquals("42", line.getString(LGUMMSField.MsgKey));
			assertEquals("01012345678", line.getString(LGUMMSField.RcvPhone + 1));
			// A file attachment carries only the file name, not its folder.
			assertEquals(file.getFileName().toString(), line.getString(LGUMMSField.AttachName + 1));
			assertArrayEquals(image, line.getBytes(LGUMMSField.AttachData + 1));
			assertArrayEquals(text, line.getBytes(LGUMMSField.AttachData + 2));
			assertEquals("T", line.getString(LGUMMSField.AttachType + 2));
			// A stream attachment has a type but no name.
			assertNull(line.getString(LGUMMSField.AttachName + 2));

			Files.delete(file);
			Attach gone = new Attach();
			gone.setAttachFileName(file.toString());
			// Once the file is deleted, the same kind of submit returns a negative value.
			assertTrue(client.SubmitReq("43", "1", "p", "TI", "id", "s", "m", "02", new ArrayList<>(rcv), new ArrayList<>(List.of(gone))) < 0);
			client.close();
			line.close();
		}
	}

	@Test
	void oldGatewayLineTimesOutThenSeesTheClose() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			LGUIMOMMSPacket client = new LGUIMOMMSPacket("127.0.0.1", server.getLocalPort());
			assertTrue(client.makeSocket(0));
			Socket accepted = server.accept();
			client.setSoTimeOut(200);
			assertEquals("ERROR_TIMEOUT", client.waitMessage());
			accepted.close();
			// After the 200 ms timeout the line keeps working, and it reports the peer's close as
			// ERROR.
			assertEquals("ERROR", client.waitMessage());
			client.close();
		}
	}
}
