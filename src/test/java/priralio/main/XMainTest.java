/*
 * Starts the watchdog main class and the setup checker as separate processes through Harness, then
 * judges them by console output, database rows and the gateway log. Watchdog instances share one
 * AGENT_WATCHDOG row: TR_FLAG names the holder and TR_DATE its last renewal. A waiting instance
 * must stay idle while that date is fresh, and start its agents once the date is stale or the
 * table is empty. The setup checker is driven by writing numbered choices to its standard input.
 */
package priralio.main;

import static org.junit.jupiter.api.Assertions.*;
import static priralio.Harness.*;

import java.io.OutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import priralio.Harness;

/** The watchdog main and the setup checker, each as it starts. */
public class XMainTest {
	static final String MAIN = "priralio.main.XMain";

	/**
	 * Leaves only the SMS agents on: the MMS, MMS MO and phone-info agents are switched off, and
	 * log.interval is set to unuse.
	 */
	static Harness smsOnly(Harness h) throws Exception {
		return h.set("agent.use.mms", "off").set("agent.use.mmsmo", "off").set("agent.use.pi", "off").set("log.interval", "unuse");
	}

	@Test
	void masterClaimsSlaveWaitsThenTakesOver() throws Exception {
		try (Harness master = smsOnly(new Harness()); Harness slave = smsOnly(new Harness())) {
			sql("CREATE TABLE AGENT_WATCHDOG (TR_FLAG VARCHAR(1) NOT NULL, TR_DATE DATETIME)");
			master.set("agent.use.watchdog", "on").set("watchdog.interval", "1").set("watchdog.flag", "M");
			slave.set("agent.use.watchdog", "on").set("watchdog.interval", "1").set("watchdog.flag", "S");
			master.gateway("smsuser/smspass", "sms");
			slave.set("sms.gw.port", master.ports.get("sms") + "");
			Process m = master.start(MAIN);
			assertTrue(master.outputHas(0, "SMSSender=[smsuser@127.0.0.1:" + master.ports.get("sms") + "] is connected", 30));
			Map<String, String> row = query("SELECT TR_FLAG, TR_DATE FROM AGENT_WATCHDOG").get(0);
			assertEquals("M", row.get("TR_FLAG"));
			Thread.sleep(2500);
			// The master keeps renewing its claim: with a one-unit interval, TR_DATE read after
			// 2.5 seconds must differ from the first read.
			assertNotEquals(row.get("TR_DATE"), query("SELECT TR_DATE FROM AGENT_WATCHDOG").get(0).get("TR_DATE"));
			// The insert waits until the agent's tables exist, judged by SMS_MO_MAP appearing.
			waitFor("SHOW TABLES LIKE 'SMS_MO_MAP'", r -> !r.isEmpty(), 30);
			sql("INSERT INTO SMS_MSG (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (NOW(), '01012345678', '02', 'watched')");
			assertEquals("00", waitFor("SELECT * FROM SMS_MSG", r -> "2".equals(r.get(0).get("TR_SENDSTAT")), 30).get(0).get("TR_RSLTSTAT"));

			slave.start(MAIN);
			Thread.sleep(5000);
			assertFalse(slave.output(0).contains("SMS Service="));
			m.destroy();
			assertTrue(m.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
			// Backdating TR_DATE by two minutes makes the dead master's claim stale at once,
			// instead of waiting for it to age.
			sql("UPDATE AGENT_WATCHDOG SET TR_DATE = NOW() - INTERVAL 2 MINUTE");
			assertTrue(slave.outputHas(0, "SMS Service=", 30));
			assertTrue(slave.output(0).contains("[3/3]"));
			assertEquals("S", waitFor("SELECT TR_FLAG FROM AGENT_WATCHDOG", r -> "S".equals(r.get(0).get("TR_FLAG")), 10).get(0).get("TR_FLAG"));
		}
	}

	/**
	 * Dropping the table while the slave waits makes one watchdog select fail. The slave must
	 * carry on, and when it finds the recreated table empty it writes its own S row and starts the
	 * SMS service.
	 */
	@Test
	void slaveClaimsAnEmptyTableAfterASelectFailureAmongItsWaits() throws Exception {
		try (Harness h = smsOnly(new Harness())) {
			sql("CREATE TABLE AGENT_WATCHDOG (TR_FLAG VARCHAR(1) NOT NULL, TR_DATE DATETIME)");
			h.set("agent.use.watchdog", "on").set("watchdog.interval", "2").set("watchdog.flag", "S");
			h.gateway("smsuser/smspass", "sms");
			h.start(MAIN);
			assertTrue(h.outputHas(0, "Slave will wait 3 times. [3/3]", 30));
			sql("DROP TABLE AGENT_WATCHDOG");
			assertTrue(h.outputHas(0, "WatchDog select fail.", 10));
			sql("CREATE TABLE AGENT_WATCHDOG (TR_FLAG VARCHAR(1) NOT NULL, TR_DATE DATETIME)");
			assertEquals("S", waitFor("SELECT TR_FLAG FROM AGENT_WATCHDOG", r -> !r.isEmpty(), 30).get(0).get("TR_FLAG"));
			assertTrue(h.outputHas(0, "SMS Service=", 10));
		}
	}

	@Test
	void withoutWatchdogTheAgentsStartAtOnce() throws Exception {
		try (Harness h = new Harness()) {
			h.gateway("smsuser/smspass,mmsuser/mmspass,piuser/pipass", "sms", "mms", "pi");
			h.start(MAIN);
			assertTrue(h.outputHas(0, "SMS Service=[t0-sms] starts.", 20));
			assertTrue(h.outputHas(0, "MMS Service=[t0-mms] starts.", 20));
			assertTrue(h.outputHas(0, "Phone Info Service=[t0-pi] starts.", 20));
			assertTrue(waitUntil(() -> h.gateway.mLog.stream().filter(l -> l.contains("logged in")).count() >= 5, 30));
		}
	}

	@Test
	void setupCheckerChecksAccountsAndDatabase() throws Exception {
		try (Harness h = new Harness()) {
			h.gateway("smsuser/smspass", "sms", "mms");
			Process p = h.start("priralio.common.AgentSetupChecker");
			try (OutputStream in = p.getOutputStream()) {
				// Choice 1 runs the gateway account checks and choice 2 the database check; each
				// answer is awaited before the next choice is written.
				for (String[] step : new String[][] { { "1", "LG U+ MMS Server Connection Checkup Start." }, { "2", "is successfully connected to Database." } }) {
					in.write((step[0] + "\n").getBytes());
					in.flush();
					assertTrue(h.outputHas(0, step[1], 30));
					Thread.sleep(1000);
				}
				// The password changes while the checker runs, so the failure expected on the next
				// choice 2 requires the checker to reread the configuration for each check.
				h.set("db.pass", "wrong");
				in.write("2\n".getBytes());
				in.flush();
				assertTrue(h.outputHas(0, "Database Connection Failed.", 30));
				Thread.sleep(500);
				in.write("0\n".getBytes());
			}
			assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			String out = h.output(0);
			assertTrue(out.contains("[smsuser] is successfully connected to LGU+ SMS Server"), out);
			// The gateway knows only the smsuser account, so the MMS check with mmsuser is refused
			// with code 1.
			assertTrue(out.contains("can't auth to LGU+ MMS Server with=[mmsuser@127.0.0.1:" + h.ports.get("mms") + "]. code=[1] err=[unknown account or wrong password]"), out);
			// 1045 is the database server's access-denied code for the wrong password.
			assertTrue(out.contains("Database Connection Failed. ErrCode=[1045]"), out);
		}
		// a relative config, a map that doesn't load with the database check first, and only MMS
		// on against a gateway that never answers the bind
		try (Harness h = new Harness(); java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			h.set("agent.use.sms", "off").set("agent.use.smsmo", "off").set("mms.gw.port", silent.getLocalPort() + "");
			java.nio.file.Files.writeString(h.home.resolve("conf/db-errorcode.map"), "mysql | x | F0001 | FAILURE\n", java.nio.file.StandardOpenOption.APPEND);
			// Running from the home folder makes the relative -config path resolve to the home's
			// conf/agent.conf.
			h.dir = h.home.toFile();
			Process p = h.start("priralio.common.AgentSetupChecker", "-config:conf/agent.conf");
			try (OutputStream in = p.getOutputStream()) {
				// Here the database is checked first. The empty text awaited after choice 0 is
				// contained in any output, so that step only sends the choice.
				for (String[] step : new String[][] { { "2", "is successfully connected to Database." }, { "1", "can't connect to LGU+ MMS Server" }, { "0", "" } }) {
					in.write((step[0] + "\n").getBytes());
					in.flush();
					assertTrue(h.outputHas(0, step[1], 30));
				}
			}
			assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			String out = h.output(0);
			assertTrue(out.contains("can't load db error code map. err=[" + h.home.resolve("conf/db-errorcode.map")), out);
			assertTrue(out.contains("agent.use.sms = off"), out);
			assertTrue(out.contains("can't connect to LGU+ MMS Server with=[mmsuser@127.0.0.1:" + silent.getLocalPort() + "]. res=[ERROR_TIMEOUT]"), out);
		}
	}
}
