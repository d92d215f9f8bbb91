/*
 * Starts the MMS main class as a separate process against the test database, then checks the
 * MMS_MSG, MMS_MO and MMS_LOG rows it leaves and the gateway log. Tables are created from the MMS
 * query file's create statements with #TNAME# replaced, and rows go in through insert. rowsWhenAll
 * then polls until the agent has finished every row. Most cases use the Harness gateway. One case
 * replaces it with scriptedGateway, a socket server on the harness's mms port that replays fixed
 * result codes, to force a resend and a report that arrives before its submit answer.
 */
package priralio.mms;

import static org.junit.jupiter.api.Assertions.*;
import static priralio.Harness.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import priralio.Harness;
import priralio.common.net.FramePacket;
import yoyozo.sql.SqlFileReader;

/** The MMS jobs, each through MMSMain as it starts, against MariaDB and the stand-ins. */
public class MmsAgentTest {
	static final String MAIN = "priralio.mms.main.MMSMain";
	static final String ACCOUNTS = "mmsuser/mmspass";

	static void createTables() throws Exception {
		// The path is relative, so the tests need the project folder as their working directory.
		Map<String, String> map = SqlFileReader.getSqlMapFromFile("conf/mms/sql-mms-mysql.xml");
		sql(map.get("create_send_table").replace("#TNAME#", "MMS_MSG"));
		sql(map.get("create_mo_table").replace("#TNAME#", "MMS_MO"));
	}

	/**
	 * Builds the statement by plain concatenation, so the text arguments must not contain quotes.
	 * reqdate is spliced in as SQL, such as NOW() - INTERVAL 2 HOUR, and a null file becomes NULL.
	 * MAX(MSGKEY) is this row's key only because rows are inserted one at a time.
	 */
	static String insert(String phone, String msg, String type, int file_cnt, String file, String reqdate) throws Exception {
		sql("INSERT INTO MMS_MSG (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT, FILE_PATH1, TYPE) VALUES ('subject', '" + phone
				+ "', '0212345678', " + reqdate + ", '" + msg + "', " + file_cnt + ", " + (file == null ? "NULL" : "'" + file + "'") + ", '" + type + "')");
		return query("SELECT MAX(MSGKEY) AS K FROM MMS_MSG").get(0).get("K");
	}

	/**
	 * Waits until MMS_MSG holds exactly count rows, all carrying status, then indexes them by
	 * MSGKEY; any row with another status keeps it waiting.
	 */
	static Map<String, Map<String, String>> rowsWhenAll(String status, int count) throws Exception {
		Map<String, Map<String, String>> rows = new HashMap<>();
		for (Map<String, String> row : waitFor("SELECT * FROM MMS_MSG", r -> r.size() == count && r.stream().allMatch(x -> status.equals(x.get("STATUS"))), 40)) {
			rows.put(row.get("MSGKEY"), row);
		}
		return rows;
	}

	@Test
	void submitsTextFilesUrlImagesLongTextAndUrlMessages() throws Exception {
		// Serves 1234 zero bytes as image/png at /img on a free loopback port, as the source of
		// the URL attachment.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] png = new byte[1234];
		http.createContext("/img", ex -> {
			ex.getResponseHeaders().add("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		http.start();
		try (Harness h = new Harness()) {
			h.set("log.interval", "unuse");
			Path pic = Files.write(h.home.resolve("pic.jpg"), new byte[321]);
			createTables();
			h.gateway(ACCOUNTS, "mms");
			// Four kinds of message: a local file, a URL image, 2100 characters of text with no
			// file, and a type 1 message that starts with a link.
			String file = insert("01012345678", "with a file", "0", 1, pic.toString(), "NOW()");
			String url = insert("01012345679", "with an url image", "0", 1, "http://127.0.0.1:" + http.getAddress().getPort() + "/img", "NOW()");
			String longtext = insert("01012345670", "y".repeat(2100), "0", 0, null, "NOW()");
			String link = insert("01012345671", "http://example.test/page see <this>", "1", 0, null, "NOW()");
			h.start(MAIN);
			Map<String, Map<String, String>> rows = rowsWhenAll("3", 4);
			for (Map<String, String> row : rows.values()) assertEquals("1000", row.get("RSLT"), row.toString());
			assertEquals("1", rows.get(file).get("FILE_CNT_REAL"));
			assertEquals("1", rows.get(url).get("FILE_CNT_REAL"));
			// The long text counts as one file because its body goes out as a T attachment with an
			// empty msg, as the log check below shows.
			assertEquals("1", rows.get(longtext).get("FILE_CNT_REAL"));
			assertEquals("0", rows.get(link).get("FILE_CNT_REAL"));
			assertNotNull(rows.get(file).get("REPORTDATE"));
			String log = String.join("\n", h.gateway.mLog);
			assertTrue(log.contains("K=" + file + " type=p content=TI subject=subject msg=with a file attachments=[pic.jpg:null:321]"), log);
			assertTrue(log.contains("K=" + url + " type=p content=TI") && log.contains(url + "_0.png:null:1234"), log);
			assertTrue(log.contains("K=" + longtext + " type=e content=T subject=subject msg= attachments=[null:T:2100]"), log);
			// For type 1 the leading URL is split off and the rest is HTML-escaped, followed by a
			// <BR> and a link to that URL.
			assertTrue(log.contains("K=" + link + " type=u content=T subject=subject msg=see &lt;this&gt;<BR><a href=\"http://example.test/page\">"), log);
			assertTrue(Files.exists(h.home.resolve("download")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void refusalsAndGatewayCodes() throws Exception {
		try (Harness h = new Harness()) {
			h.set("log.interval", "unuse").remove("schema.type");
			Path odd = Files.write(h.home.resolve("clip.xyz"), new byte[10]);
			createTables();
			h.gateway(ACCOUNTS, "mms");
			String phone = insert("123", "bad phone", "0", 0, null, "NOW()");
			// An unknown extension and a file that does not exist both end with 9007. Of the two
			// identical texts, the first is sent and the repeat gets 9009.
			String ext = insert("01012345678", "odd file", "0", 1, odd.toString(), "NOW()");
			String missing = insert("01012345678", "no file", "0", 1, h.home.resolve("none.jpg").toString(), "NOW()");
			String type = insert("01012345678", "odd type", "5", 0, null, "NOW()");
			String first = insert("01012345678", "same text", "0", 0, null, "NOW()");
			String repeat = insert("01012345678", "same text", "0", 0, null, "NOW()");
			String old = insert("01012345678", "too old", "0", 0, null, "NOW() - INTERVAL 2 HOUR");
			h.start(MAIN);
			Map<String, Map<String, String>> rows = rowsWhenAll("3", 7);
			assertEquals("9002", rows.get(phone).get("RSLT"));
			assertEquals("9007", rows.get(ext).get("RSLT"));
			assertEquals("9007", rows.get(missing).get("RSLT"));
			assertEquals("9008", rows.get(type).get("RSLT"));
			assertEquals("1000", rows.get(first).get("RSLT"));
			assertEquals("9009", rows.get(repeat).get("RSLT"));
			assertEquals("9011", rows.get(old).get("RSLT"));
		}
		try (Harness h = new Harness()) {
			assertTrue(h.saysQueriesMissing(MAIN, "mms"));
		}
	}

	/**
	 * A gateway that answers each submit with the next scripted code; a 1000 is answered only after
	 * its report went out on the receive line and was acknowledged.
	 */
	static void scriptedGateway(ServerSocket server, List<String> submits) {
		// One code per submit in arrival order: 4104 for the first, 5201 for the second and 1000
		// for the third; any later poll returns null.
		ConcurrentLinkedQueue<String> codes = new ConcurrentLinkedQueue<>(List.of("4104", "5201", "1000"));
		// A one-element array lets the connection threads share the line that bound with LineType
		// R, on which reports go out.
		FramePacket[] receive_line = new FramePacket[1];
		java.util.concurrent.Semaphore report_acks = new java.util.concurrent.Semaphore(0);
		Thread t = new Thread(() -> {
			// Each accepted connection gets its own reader thread; the loop ends once the server
			// socket is closed.
			while (!server.isClosed()) {
				try {
					FramePacket line = new FramePacket(server.accept());
					new Thread(() -> {
						for (String type = line.readFrame(); !FramePacket.ERROR.equals(type); type = line.readFrame()) {
							if ("a".equals(type)) {
								if ("R".equals(line.getString("LineType"))) receive_line[0] = line;
								line.sendFrame("b", Map.of("Code", "0"));
							}
							if ("i".equals(type)) line.sendFrame("j", Map.of());
							if ("f".equals(type)) report_acks.release();
							if ("c".equals(type)) {
								String msgkey = line.getString("MsgKey"), code = codes.poll();
								submits.add(msgkey);
								// For 1000 the report e goes out on the receive line first, and
								// the d answer waits up to ten seconds for an f, so the agent sees
								// the report before the submit result. This needs the receive line
								// to have bound before that submit.
								if ("1000".equals(code)) {
									receive_line[0].sendFrame("e", Map.of("MsgKey", msgkey, "Phone", line.getString("RcvPhone1"), "Code", "1000",
											"DoneDate", yoyozo.util.Timex.toFormat14(), "Telecom", "LGT"));
									// A timeout or interrupt is ignored, and d is sent regardless.
									try { report_acks.tryAcquire(1, 10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
								}
								line.sendFrame("d", Map.of("Code", code));
							}
						}
					}).start();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void insufficientCountResendsNotFinishedKeepsTheRowOpenAndAnEarlyReportStays() throws Exception {
		// The scripted server takes the harness's mms port and no Harness gateway is opened, so
		// every MMS line reaches scriptedGateway.
		try (Harness h = new Harness(); ServerSocket server = new ServerSocket(h.ports.get("mms"))) {
			h.set("log.interval", "unuse");
			List<String> submits = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
			scriptedGateway(server, submits);
			createTables();
			String first = insert("01012345678", "first", "0", 0, null, "NOW()");
			String second = insert("01012345679", "second", "0", 0, null, "NOW()");
			h.start(MAIN);
			assertTrue(waitUntil(() -> submits.size() >= 3, 40), submits.toString());
			// The first row got 4104 and was submitted again after the second, which got 5201; the
			// resend of the first is answered with 1000.
			assertEquals(List.of(first, second, first), submits.subList(0, 3));
			List<Map<String, String>> rows = waitFor("SELECT * FROM MMS_MSG ORDER BY MSGKEY", r -> r.get(0).get("SENTDATE") != null, 20);
			assertEquals("2", rows.get(1).get("STATUS"));
			assertEquals("5201", rows.get(1).get("RSLT"));
			// The first row's report arrived before its submit answer, yet STATUS 3 and RSLT 1000
			// still stand after that answer.
			assertEquals("3", rows.get(0).get("STATUS"));
			assertEquals("1000", rows.get(0).get("RSLT"));
		}
	}

	@Test
	void oldGatewayReportsUpdateTheirRows() throws Exception {
		try (Harness h = new Harness()) {
			h.set("mms.immigration", "use").set("log.interval", "unuse");
			createTables();
			h.gateway(ACCOUNTS, "mms", "oldmms");
			sql("INSERT INTO MMS_MSG (MSGKEY, PHONE, CALLBACK, REQDATE, STATUS, TYPE) VALUES (77, '01012345678', '02', NOW(), '2', '0')");
			h.start(MAIN);
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().anyMatch(l -> l.startsWith("oldmms bind id=mmsuser") && l.endsWith("logged in")), 40));
			// The old gateway sends the key as zero-padded 0077, yet it must update the row with
			// MSGKEY 77.
			h.gateway.command("oldreport mmsuser 0077 01012345678 4000");
			Map<String, String> row = waitFor("SELECT * FROM MMS_MSG", r -> "3".equals(r.get(0).get("STATUS")), 30).get(0);
			assertEquals("4000", row.get("RSLT"));
			assertNotNull(row.get("REPORTDATE"));
			assertTrue(waitUntil(() -> h.gateway.mLog.contains("oldmms mmsuser got 5 result=1000"), 10));
		}
	}

	/**
	 * With agent.use.mms off and a gateway given no port names, only the MO listener runs. The
	 * gateway connects to the agent's mo port and sends one MO, whose text splits into sender,
	 * number, subject and the rest as the message.
	 */
	@Test
	void moIsStoredAndAnswered() throws Exception {
		try (Harness h = new Harness()) {
			h.set("agent.use.mms", "off");
			createTables();
			h.gateway(ACCOUNTS);
			h.start(MAIN);
			assertTrue(h.outputHas(0, "listens on port", 30));
			h.gateway.command("mmsmo 127.0.0.1:" + h.ports.get("mo") + " 01099998888 1588 subj hello there");
			Map<String, String> mo = waitFor("SELECT * FROM MMS_MO", r -> !r.isEmpty(), 30).get(0);
			assertEquals("01099998888", mo.get("MO_SENDER"));
			assertEquals("1588", mo.get("MO_NUMBER"));
			assertEquals("subj", mo.get("MO_SUBJECT"));
			assertEquals("hello there", mo.get("MO_MSG"));
			assertTrue(h.gateway.mLog.contains("mmsmo answered h code=1000"));
		}
	}

	@Test
	void carerMovesExpiresAndDeletesOldImages() throws Exception {
		try (Harness h = new Harness()) {
			createTables();
			h.set("mms.imgdownload.expire", "1").set("mms.timeout.hour", "720");
			Path old_day = Files.createDirectories(h.home.resolve("download/20000101"));
			Files.write(old_day.resolve("1_0.png"), new byte[3]);
			Path today = Files.createDirectories(h.home.resolve("download/" + yoyozo.util.Timex.toFormat("yyyyMMdd")));
			Files.write(today.resolve("2_0.png"), new byte[3]);
			// Three rows: a finished one, a waiting one 31 days old that passes the 720-hour
			// timeout, and a waiting one 30 hours old.
			sql("INSERT INTO MMS_MSG (PHONE, CALLBACK, REQDATE, STATUS, RSLT, TYPE) VALUES ('01012345678', '02', NOW(), '3', '1000', '0'),"
					+ " ('01012345678', '02', NOW() - INTERVAL 31 DAY, '2', NULL, '0'), ('01012345678', '02', NOW() - INTERVAL 30 HOUR, '2', NULL, '0')");
			h.gateway(ACCOUNTS, "mms");
			h.start(MAIN);
			// Ordering by MSGKEY puts the finished row first, since it was inserted first, and the
			// expired one with 3002 second.
			List<Map<String, String>> log = waitFor("SELECT * FROM MMS_LOG ORDER BY MSGKEY", r -> r.size() == 2, 40);
			assertEquals(2, log.size());
			assertEquals("1000", log.get(0).get("RSLT"));
			assertEquals("3002", log.get(1).get("RSLT"));
			// within a timeout of 30 days the 30-hour-old row still waits
			List<Map<String, String>> left = query("SELECT * FROM MMS_MSG");
			assertEquals(1, left.size());
			assertEquals("2", left.get(0).get("STATUS"));
			// With mms.imgdownload.expire at 1, the 20000101 download folder is removed while
			// today's stays.
			assertFalse(Files.exists(old_day));
			assertTrue(Files.exists(today.resolve("2_0.png")));
		}
	}
}
