/*
 * Starts the SMS main class as a separate process against the test database and the Harness
 * gateway. It then checks SMS_MSG, SMS_MO and the monthly SMS_LOG tables, the gateway log and the
 * process output. Most cases let the agent create its tables, wait for them to appear, insert rows
 * with plain SQL, and poll until TR_SENDSTAT reaches 2. Together they cover delivery, refusal of
 * duplicate, late and malformed rows, the sending window, MO storage with alarm and auto-reply,
 * table upkeep, login retry, reconnection and shutdown.
 */
package priralio.sms;

import static org.junit.jupiter.api.Assertions.*;
import static priralio.Harness.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import priralio.Harness;
import yoyozo.util.Timex;

/** The SMS jobs, each through SMSMain as it starts, against MariaDB and the stand-in gateway. */
public class SmsAgentTest {
	static final String MAIN = "priralio.sms.main.SMSMain";
	static final String ACCOUNTS = "smsuser/smspass";

	/**
	 * Clock time the given minutes from now, as HHmm. At 10:00, hhmm(90) is 1130 and hhmm(150) is
	 * 1230, a window that has not begun yet.
	 */
	static String hhmm(int minutes_from_now) {
		return Timex.toFormat(System.currentTimeMillis() + minutes_from_now * 60000L, "HHmm");
	}

	Harness unuseLog(Harness h) throws Exception {
		return h.set("log.interval", "unuse");
	}

	@Test
	void rowIsSentAckedAndReported() throws Exception {
		try (Harness h = unuseLog(new Harness())) {
			// without schema.type, started in the home's conf folder with the bare file name
			h.remove("schema.type");
			h.gateway(ACCOUNTS, "sms");
			h.dir = h.home.resolve("conf").toFile();
			h.start(MAIN, "-config:agent.conf");
			waitFor("SELECT 1 FROM SMS_MSG", r -> true, 1);
			assertFalse(waitFor("SHOW TABLES LIKE 'SMS_MSG'", r -> !r.isEmpty(), 30).isEmpty());
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (NOW(), '01012345678', '0212345678', 'hello')");
			Map<String, String> row = waitFor("SELECT * FROM SMS_MSG", r -> "2".equals(r.get(0).get("TR_SENDSTAT")), 30).get(0);
			assertEquals("00", row.get("TR_RSLTSTAT"));
			assertNotNull(row.get("TR_RSLTDATE"));
			assertNotNull(row.get("TR_REALSENDDATE"));
			assertTrue(List.of("SKT", "KTF", "LGT").contains(row.get("TR_NET")));
			assertTrue(h.gateway.mLog.stream().anyMatch(l -> l.contains("DA=01012345678 TEXT=hello result=0")));
		}
	}

	/**
	 * Of two identical rows, only the first is sent and the second gets 99. A two-hour-old row
	 * gets 11, the four-digit phone gets 21, and only two of the four rows reach the gateway.
	 */
	@Test
	void duplicateTimeoutAndWindow() throws Exception {
		try (Harness h = unuseLog(new Harness())) {
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			waitFor("SHOW TABLES LIKE 'SMS_MSG'", r -> !r.isEmpty(), 30);
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (NOW(), '01011112222', '02', 'same'),"
					+ " (NOW(), '01011112222', '02', 'same'), (NOW() - INTERVAL 2 HOUR, '01011113333', '02', 'old'), (NOW(), '0101', '02', 'bad')");
			List<Map<String, String>> rows = waitFor("SELECT * FROM SMS_MSG ORDER BY TR_NUM",
					r -> r.stream().allMatch(x -> "2".equals(x.get("TR_SENDSTAT"))), 30);
			assertEquals("00", rows.get(0).get("TR_RSLTSTAT"));
			assertEquals("99", rows.get(1).get("TR_RSLTSTAT"));
			assertEquals("11", rows.get(2).get("TR_RSLTSTAT"));
			assertEquals("21", rows.get(3).get("TR_RSLTSTAT"));
			assertEquals(2, h.gateway.mLog.stream().filter(l -> l.startsWith("sms deliver")).count());
		}
		try (Harness h = unuseLog(new Harness())) {
			// The window opens 90 minutes from now, so a row inserted now must still be at
			// TR_SENDSTAT 0 after ten seconds.
			h.set("co.start_time", hhmm(90)).set("co.end_time", hhmm(150));
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			waitFor("SHOW TABLES LIKE 'SMS_MSG'", r -> !r.isEmpty(), 30);
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (NOW(), '01011112222', '02', 'wait')");
			Thread.sleep(10000);
			assertEquals("0", query("SELECT TR_SENDSTAT FROM SMS_MSG").get(0).get("TR_SENDSTAT"));
		}
	}

	@Test
	void moIsStoredAckedAndAnswered() throws Exception {
		try (Harness h = unuseLog(new Harness())) {
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			waitFor("SHOW TABLES LIKE 'SMS_MO_MAP'", r -> !r.isEmpty(), 30);
			// The map entry for 1588 has alarm and auto-reply on, and its night window starts 90
			// minutes ahead. The test expects the alarm for 01022223333, the day receiver, and a
			// reply to the MO sender from 1588.
			sql("INSERT INTO SMS_MO_MAP (MO_NUMBER, ALARM_YN, ALARM_DAY_TIME, ALARM_DAY_RECEIVERS, ALARM_DAY_SENDER, ALARM_NIGHT_TIME,"
					+ " ALARM_NIGHT_RECEIVERS, ALARM_NIGHT_SENDER, ALARM_MSG, AUTO_REPLY_YN, AUTO_REPLY_MSG) VALUES ('1588', 'Y', '0000~0000',"
					+ " '01022223333', '1588', '" + hhmm(90) + "~" + hhmm(150) + "', '01044445555', '1588', 'new mo', 'Y', 'thanks')");
			// an earlier MO without a map entry, given the serial number that the next MO gets
			h.gateway.command("mo smsuser 01077776666 1577 earlier");
			long earlier_sn = Long.parseLong(waitFor("SELECT * FROM SMS_MO", r -> !r.isEmpty(), 30).get(0).get("MO_SN"));
			// Raising the stored serial by one makes it collide with the next MO; both rows must
			// still be kept with the same MO_SN.
			sql("UPDATE SMS_MO SET MO_SN = '" + (earlier_sn + 1) + "'");
			h.gateway.command("mo smsuser 01099998888 1588 hello agent");
			List<Map<String, String>> mos = waitFor("SELECT * FROM SMS_MO ORDER BY MO_KEY", r -> r.size() == 2 && "1".equals(r.get(1).get("MO_STATUS")), 30);
			Map<String, String> mo = mos.get(1);
			assertEquals(mos.get(0).get("MO_SN"), mo.get("MO_SN"));
			// The earlier MO has no map entry, so it stays at status 0 without a reply.
			assertEquals("0", mos.get(0).get("MO_STATUS"));
			assertNull(mos.get(0).get("MO_REPLY_MSG"));
			assertEquals("01099998888", mo.get("MO_SENDER"));
			assertEquals("1588", mo.get("MO_NUMBER"));
			assertEquals("hello agent", mo.get("MO_MSG"));
			assertEquals("thanks", mo.get("MO_REPLY_MSG"));
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().anyMatch(l -> l.equals("sms smsuser got 17 result=0")), 10));
			// Two rows go out, the alarm and the auto-reply; ordering by phone puts the alarm
			// receiver first.
			List<Map<String, String>> sent = waitFor("SELECT * FROM SMS_MSG ORDER BY TR_PHONE", r -> r.size() == 2, 20);
			assertEquals("01022223333", sent.get(0).get("TR_PHONE"));
			assertEquals("new mo", sent.get(0).get("TR_MSG"));
			assertEquals("01099998888", sent.get(1).get("TR_PHONE"));
			assertEquals("1588", sent.get(1).get("TR_CALLBACK"));
		}
	}

	@Test
	void carerCreatesAltersMovesAndExpires() throws Exception {
		try (Harness h = new Harness()) {
			h.set("log.interval", "month");
			// An older table shape without TR_REALSENDDATE or TR_ETC6; the agent must add the
			// missing column and build log tables that have it.
			sql("CREATE TABLE SMS_MSG (TR_NUM BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, TR_SENDDATE DATETIME, TR_SENDSTAT VARCHAR(1) DEFAULT '0',"
					+ " TR_RSLTSTAT VARCHAR(10), TR_MSGTYPE VARCHAR(1) DEFAULT '0', TR_PHONE VARCHAR(20), TR_CALLBACK VARCHAR(20),"
					+ " TR_RSLTDATE DATETIME, TR_MSG VARCHAR(2000), TR_NET VARCHAR(10))");
			// A 30-hour-old row still at TR_SENDSTAT 1, plus a finished row; both move to this
			// month's log, the stale one with 11.
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_SENDSTAT, TR_PHONE, TR_MSG) VALUES (NOW() - INTERVAL 30 HOUR, '1', '01012345678', 'stale'),"
					+ " (NOW(), '2', '01012345678', 'done')");
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			String month = Timex.toFormat("yyyyMM");
			List<Map<String, String>> log = waitFor("SELECT * FROM SMS_LOG_" + month + " ORDER BY TR_NUM", r -> r.size() == 2, 40);
			assertEquals(2, log.size());
			assertEquals("11", log.get(0).get("TR_RSLTSTAT"));
			assertEquals("done", log.get(1).get("TR_MSG"));
			assertTrue(query("SELECT * FROM SMS_MSG").isEmpty());
			assertTrue(log.get(0).containsKey("TR_ETC6"));
			assertFalse(query("SHOW COLUMNS FROM SMS_MSG LIKE 'TR_REALSENDDATE'").isEmpty());
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.add(java.util.Calendar.MONTH, 1);
			// With log.interval month, next month's log table must already exist.
			assertFalse(query("SHOW TABLES LIKE 'SMS_LOG_" + Timex.toFormat(cal.getTimeInMillis(), "yyyyMM") + "'").isEmpty());
			assertFalse(query("SHOW TABLES LIKE 'SMS_MO_MAP'").isEmpty());
			sql("DROP TABLE IF EXISTS SMS_LOG_" + month);
		}
	}

	@Test
	void refusedLoginRetriesAndLinesComeBack() throws Exception {
		try (Harness h = unuseLog(new Harness())) {
			h.set("sms.gw.pwd", "wrong");
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			// At least four refusals are needed, so logins must keep being retried.
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().filter(l -> l.contains("refused")).count() >= 4, 30));
			assertTrue(h.log("sys.log").contains("can't auth to LGU+ SMS Server"));
		}
		try (Harness h = unuseLog(new Harness())) {
			// an encrypted password serves the send and the receive line
			h.set("agent.use.encryption", "on").set("sms.gw.pwd", "/6/KvDqMTTFOs4VoKX3ulA==");
			h.gateway(ACCOUNTS, "sms");
			h.start(MAIN);
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().filter(l -> l.contains("logged in")).count() >= 2, 30));
			waitFor("SHOW TABLES LIKE 'SMS_MO_MAP'", r -> !r.isEmpty(), 30);
			// The gateway is closed and reopened and every other connection to the test database
			// is killed, so the final row is delivered only if the agent reconnects to both.
			h.gateway.close();
			Thread.sleep(2000);
			h.gateway(ACCOUNTS, "sms");
			for (Map<String, String> p : query("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = 'test' AND ID <> CONNECTION_ID()")) {
				// A connection may already be gone, so a failed KILL is ignored.
				try { sql("KILL " + p.get("ID")); } catch (Exception e) { }
			}
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (NOW(), '01012345678', '02', 'again')");
			assertEquals("00", waitFor("SELECT * FROM SMS_MSG", r -> "2".equals(r.get(0).get("TR_SENDSTAT")), 60).get(0).get("TR_RSLTSTAT"));
		}
	}

	@Test
	void stopSignalEndsTheProcess() throws Exception {
		try (Harness h = unuseLog(new Harness())) {
			h.gateway(ACCOUNTS, "sms");
			Process p = h.start(MAIN);
			// Both ready lines are awaited so every part has started before the stop; a failing
			// output read counts as not ready.
			assertTrue(waitUntil(() -> {
				try { return h.output(0).contains("SMSCarer is ready") && h.output(0).contains("SMSCollector is ready"); }
				catch (Exception e) { return false; }
			}, 30));
			p.destroy();
			assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			String out = h.output(0);
			assertTrue(out.contains("SMSSender=[smsuser@127.0.0.1:" + h.ports.get("sms") + "] stopped"), out);
			assertTrue(out.contains("SMSReceiver=[smsuser@127.0.0.1:" + h.ports.get("sms") + "] stopped"));
			assertTrue(out.contains("SMSCollector is stop."));
			assertTrue(out.contains("sms service is stop."));
		}
		// a start that fails after the collector ran stops it and ends; one without its query file
		// says so
		try (Harness h = unuseLog(new Harness())) {
			// Two gateway ids and no gateway opened make this start fail after the collector ran;
			// the process must then exit on its own.
			h.set("sms.gw.id", "smsuser,other");
			Process p = h.start(MAIN);
			assertTrue(p.waitFor(40, java.util.concurrent.TimeUnit.SECONDS));
			assertTrue(h.output(0).contains("SMSCollector is stop."));
			assertTrue(h.saysQueriesMissing(MAIN, "sms"));
		}
	}
}
