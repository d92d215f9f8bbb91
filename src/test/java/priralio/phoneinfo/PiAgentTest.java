/*
 * Starts the phone-info main class as a separate process, then checks the PI_MSG rows it fills in
 * and the lookups the Harness gateway logs. Rows are inserted straight into PI_MSG, and waitFor
 * polls, in TR_NUM order, until each expected row has its result.
 */
package priralio.phoneinfo;

import static org.junit.jupiter.api.Assertions.*;
import static priralio.Harness.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import priralio.Harness;

/** The phone-info jobs, each through PIMain as it starts, against MariaDB and the stand-in server. */
public class PiAgentTest {
	static final String MAIN = "priralio.phoneinfo.main.PIMain";
	static final String ACCOUNTS = "piuser/pipass";

	@Test
	void knownNumbersGetTheirInfoUnknownGet22() throws Exception {
		try (Harness h = new Harness()) {
			// Without schema.type the agent is expected to create PI_MSG itself, so the insert
			// waits for the table.
			h.remove("schema.type");
			h.gateway(ACCOUNTS, "pi");
			h.start(MAIN);
			waitFor("SHOW TABLES LIKE 'PI_MSG'", r -> !r.isEmpty(), 30);
			sql("INSERT INTO PI_MSG (TR_SENDDATE, TR_PHONE) VALUES (NOW(), '01012345678'), (NOW(), '01055555555'), (NOW(), '0111234567')");
			// The unknown second number is waited on by its TR_RSLTSTAT, not by TR_SENDSTAT 2 as
			// the other two are.
			List<Map<String, String>> rows = waitFor("SELECT * FROM PI_MSG ORDER BY TR_NUM",
					r -> "2".equals(r.get(0).get("TR_SENDSTAT")) && "2".equals(r.get(2).get("TR_SENDSTAT")) && r.get(1).get("TR_RSLTSTAT") != null, 30);
			assertEquals("LGT", rows.get(0).get("TR_NET"));
			assertEquals("LM-V500N", rows.get(0).get("TR_MODEL"));
			assertEquals("Y", rows.get(0).get("TR_MMS"));
			assertEquals("1080x2340", rows.get(0).get("TR_LCDSIZE"));
			assertEquals("Y", rows.get(0).get("TR_SMART"));
			assertEquals("22", rows.get(1).get("TR_RSLTSTAT"));
			assertNull(rows.get(1).get("TR_MODEL"));
			assertEquals("N", rows.get(2).get("TR_SMART"));
		}
	}

	@Test
	void duplicateAnswerBlocksTheNumberAndOldOrUnansweredRowsExpire() throws Exception {
		try (Harness h = new Harness()) {
			// The table is made before the start so that a 30-hour-old row at TR_SENDSTAT 1 is
			// already waiting.
			sql(yoyozo.sql.SqlFileReader.getSqlMapFromFile("conf/pi/sql-pi-mysql.xml").get("create_send_table").replace("#TNAME#", "PI_MSG"));
			sql("INSERT INTO PI_MSG (TR_SENDDATE, TR_SENDSTAT, TR_RSLTSTAT, TR_PHONE) VALUES (NOW() - INTERVAL 30 HOUR, '1', '00', '01012345678')");
			h.gateway(ACCOUNTS, "pi");
			h.start(MAIN);
			// Three identical lookups for one number: the gateway sees only two, the second is
			// answered 18, and the third gets 99 unsent. The 2-hour-old row for 01012345678
			// expires with 11 without being sent either.
			sql("INSERT INTO PI_MSG (TR_SENDDATE, TR_PHONE) VALUES (NOW(), '01087654321'), (NOW(), '01087654321'), (NOW(), '01087654321'),"
					+ " (NOW() - INTERVAL 2 HOUR, '01012345678')");
			List<Map<String, String>> rows = waitFor("SELECT * FROM PI_MSG ORDER BY TR_NUM",
					r -> "11".equals(r.get(0).get("TR_RSLTSTAT")) && "99".equals(r.get(3).get("TR_RSLTSTAT"))
					&& "11".equals(r.get(4).get("TR_RSLTSTAT")), 40);
			assertEquals("11", rows.get(0).get("TR_RSLTSTAT"));
			assertEquals("SKT", rows.get(1).get("TR_NET"));
			assertEquals("18", rows.get(2).get("TR_RSLTSTAT"));
			assertEquals("99", rows.get(3).get("TR_RSLTSTAT"));
			assertEquals("11", rows.get(4).get("TR_RSLTSTAT"));
			assertEquals("2", rows.get(4).get("TR_SENDSTAT"));
			assertFalse(h.gateway.mLog.stream().anyMatch(l -> l.contains("DA=01012345678")));
			assertEquals(2, h.gateway.mLog.stream().filter(l -> l.startsWith("pi query") && l.contains("DA=01087654321")).count());
		}
	}

	@Test
	void refusedLoginIsLoggedAndRetried() throws Exception {
		try (Harness h = new Harness()) {
			h.set("pi.gw.pwd", "wrong");
			h.gateway(ACCOUNTS, "pi");
			h.start(MAIN);
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().filter(l -> l.contains("refused")).count() >= 2, 30));
			assertTrue(h.log("sys.log").contains("can't auth to LGU+ PI Server"));
		}
		try (Harness h = new Harness()) {
			assertTrue(h.saysQueriesMissing(MAIN, "pi"));
		}
	}
}
