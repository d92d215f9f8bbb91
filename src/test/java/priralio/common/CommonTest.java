/*
 * Tests the shared helper classes the agents depend on, one class per test. They cover the retry
 * queries QueryMaker derives, SchemaManager adding missing columns on the Harness database, the
 * map and XML file formats of CodeMapper and SchemaConverter, DupChecker's time window,
 * TimeChecker's allowed-time formats, and the reconnect delays and result descriptions loaded from
 * conf/. LogPool's log root is pointed at a temporary folder once before all tests.
 */
package priralio.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import priralio.Harness;
import yoyozo.sql.SqlFileReader;
import yoyozo.util.DBx;
import yoyozo.util.Timex;

/** The shared rules the agents rest on, through the project's own classes. */
public class CommonTest {
	static Path dir;

	@BeforeAll
	static void logs() throws Exception {
		dir = Files.createTempDirectory("common");
		LogPool.pathRoot(dir.toString());
	}

	@Test
	void queryMakerRemakesTheStatusQueries() throws Exception {
		Hashtable<String, String> sms = SqlFileReader.getSqlMapFromFile("conf/sms/sql-sms-mysql.xml");
		// remake returns 0 and adds the derived queries to the same map; the asserts read them
		// back from it.
		assertEquals(0, new QueryMaker(sms, "", "Mysql").remake());
		assertTrue(sms.get("update_result_not_to_finish").startsWith("UPDATE #TNAME# SET TR_SENDSTAT ='1', TR_RSLTSTAT = #{TR_RSLTSTAT}"));
		// The retry query resets the sent status to '0' only for the row whose status is still
		// '1', with the key bound as a "?" parameter.
		assertEquals("UPDATE #TNAME# SET TR_SENDSTAT ='0'\r\n WHERE TR_NUM = ? AND TR_SENDSTAT= '1'", sms.get("update_on_submitres_to_retry"));

		Hashtable<String, String> mms = SqlFileReader.getSqlMapFromFile("conf/mms/sql-mms-mysql.xml");
		assertEquals(0, new QueryMaker(mms, "", "Mysql").remake());
		assertTrue(mms.get("update_result_not_to_finish").startsWith("UPDATE #TNAME# SET STATUS ='2', RSLT = #{RSLT}"));

		// the status and key written without spaces around "=", and a query with neither
		Hashtable<String, String> tight = new Hashtable<>();
		tight.put("update_result_not_to_finish", "given");
		tight.put("update_on_submitres", "UPDATE #TNAME# SET STATUS='2' WHERE MSGKEY=#{MSGKEY}");
		assertEquals(0, new QueryMaker(tight, "", "Mysql").remake());
		// Status and key written as STATUS='2' and MSGKEY=#{MSGKEY} give the same retry form as
		// the spaced style.
		assertEquals("UPDATE #TNAME# SET STATUS ='0'\r\n WHERE MSGKEY = ? AND STATUS= '2'", tight.get("update_on_submitres_to_retry"));
		tight.remove("update_on_submitres_to_retry");
		tight.put("update_on_submitres", "UPDATE #TNAME# SET DONE = '2' WHERE ID = #{ID}");
		// The derived retry query is removed first, so the -1 comes from the new
		// update_on_submitres alone.
		assertEquals(-1, new QueryMaker(tight, "", "Mysql").remake());

		Hashtable<String, String> none = new Hashtable<>();
		QueryMaker maker = new QueryMaker(none, "", "Mysql");
		assertEquals(-1, maker.remake());
		// An empty map fails on the first query looked for, and the message names it.
		assertEquals("can't find update_on_submitres.", maker.getErrMsg());
	}

	@Test
	void schemaManagerAddsOnlyMissingColumns() throws Exception {
		Harness.sql("DROP TABLE IF EXISTS SCHEMA_T");
		// The table starts with two columns, one of them deliberately shorter than
		// create_send_table's definition.
		Harness.sql("CREATE TABLE SCHEMA_T (TR_NUM BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, TR_MSG VARCHAR(10))");
		Hashtable<String, String> queries = SqlFileReader.getSqlMapFromFile("conf/sms/sql-sms-mysql.xml");
		DBx db = new DBx("com.mysql.cj.jdbc.Driver", Harness.DB_URL, "root", "");
		assertTrue(db.createConnection());
		SchemaManager sm = new SchemaManager("com.mysql.cj.jdbc.Driver", "conf/db-errorcode.map");
		assertEquals(0, sm.alterTable(db, "SCHEMA_T", queries, "create_send_table"));
		// 20 columns after the call means the missing ones were added from create_send_table.
		assertEquals(20, Harness.query("SHOW COLUMNS FROM SCHEMA_T").size());
		// An existing column keeps its own type; only absent columns are added.
		assertEquals("varchar(10)", Harness.query("SHOW COLUMNS FROM SCHEMA_T LIKE 'TR_MSG'").get(0).get("Type"));
		// A second run finds nothing missing and still returns 0.
		assertEquals(0, sm.alterTable(db, "SCHEMA_T", queries, "create_send_table"));
		// A broken probe query makes alterTable return -1.
		queries.put("try_select_one_row", "SELECT * FROM #TNAME# WHERE LIMIT");
		assertEquals(-1, sm.alterTable(db, "SCHEMA_T", queries, "create_send_table"));
		db.close();
		Harness.sql("DROP TABLE SCHEMA_T");
	}

	@Test
	void codeMapperAndSchemaConverterFiles() throws Exception {
		// Spaces around "|" are trimmed, a third field is ignored, "default" catches unlisted
		// codes, and a line with no "|" is skipped.
		Files.writeString(dir.resolve("codemap.map"), "# from|to\n18 | 00\n99|98|ignored\ndefault|E0\nbroken\n");
		CodeMapper cm = new CodeMapper(dir.toString());
		assertTrue(cm.isAvailable());
		assertEquals("00", cm.convert("18"));
		assertEquals("98", cm.convert("99"));
		assertEquals("E0", cm.convert("5"));
		// A null code gives the text "null", not a null reference.
		assertEquals("null", cm.convert(null));
		assertFalse(new CodeMapper(dir.resolve("none").toString()).isAvailable());
		// Without a map file the mapper is unavailable and returns codes unchanged.
		assertEquals("7", new CodeMapper(dir.resolve("none").toString()).convert("7"));

		Path xml = dir.resolve("convert.xml");
		Files.writeString(xml, "<convert use=\"y\"><type name=\"msgtype\"><code converted=\"S\" lgu=\"0\"/><code converted=\"L\" lgu=\"2\"/></type>"
				+ "<type name=\"telcotype\"><code converted=\"011\" lgu=\"SKT\"/><code converted=\"000\" lgu=\"default\"/></type></convert>");
		SchemaConverter sc = new SchemaConverter();
		assertEquals(0, sc.load(xml.toString(), "sms"));
		// convertMsgType maps a converted value to its lgu value ("L" to "2"), and an unlisted one
		// passes through unchanged.
		assertEquals("2", sc.convertMsgType("L"));
		assertEquals("X", sc.convertMsgType("X"));
		assertEquals("011", sc.convertTelcoType("SKT"));
		// convertTelcoType maps the other way, lgu to converted, and an unlisted name takes the
		// "default" entry.
		assertEquals("000", sc.convertTelcoType("KTF"));
		assertEquals(-1, new SchemaConverter().load(dir.resolve("none.xml").toString(), "sms"));
	}

	@Test
	void dupCheckerKeepsKeysForItsWindow() throws Exception {
		DupChecker dc = new DupChecker(1);
		dc.reg("01012345678hello");
		assertTrue(dc.containsKey("01012345678hello"));
		assertFalse(dc.containsKey("01012345678other"));
		// 2100 ms waits past the 1 s window, with margin, before the key must be gone.
		Thread.sleep(2100);
		assertFalse(dc.containsKey("01012345678hello"));
		// pruner reports one entry removed, the expired key.
		assertEquals(1, dc.pruner());
		DupChecker off = new DupChecker(0);
		off.reg("k");
		assertFalse(off.containsKey("k"));
	}

	static String hhmm(int minutes) {
		// The clock time the given number of minutes from now, as "HHmm".
		return Timex.toFormat(System.currentTimeMillis() + minutes * 60000L, "HHmm");
	}

	@Test
	void timeCheckerWindows() {
		TimeChecker tc = new TimeChecker();
		// A window from an hour ago to an hour ahead includes now.
		assertTrue(tc.setTime(hhmm(-60), hhmm(60)));
		assertTrue(tc.isAllowedTime());
		// a window from two hours on round to a minute ago leaves out now
		assertTrue(tc.setTime(hhmm(120) + "~" + hhmm(-1)));
		assertFalse(tc.isAllowedTime());
		assertTrue(tc.setTime("2200-0600"));
		// A window that crosses midnight: the expected value is worked out from the clock, true
		// after 22:00 or before 06:00.
		assertEquals(Integer.parseInt(Timex.toFormat("HHmm")) > 2200 || Integer.parseInt(Timex.toFormat("HHmm")) < 600, tc.isAllowedTime());
		assertTrue(tc.setTime("0000", "0000"));
		// Equal start and end, "0000" to "0000", allows the whole day.
		assertTrue(tc.isAllowedTime());
		// "2400" is rejected, and so is a space as the separator; "-", "~" and two separate
		// arguments are accepted.
		assertFalse(tc.setTime("0900", "2400"));
		assertFalse(tc.setTime("0900 2300"));
	}

	@Test
	void reconnectionManagerAndResultDescriptorLoadTheirXml() throws Exception {
		ReconnectionManager rm = new ReconnectionManager();
		assertEquals(0, rm.load("conf/sms/reconnect-time-sms.xml", "sms"));
		rm.setReconnectionStatus("E_AUTH_FAIL");
		assertEquals(60000, rm.getConnectionTime());
		rm.setReconnectionStatus("E_UNKNOWN");
		// A status the file doesn't list falls back to 5000 ms.
		assertEquals(5000, rm.getConnectionTime());
		ReconnectionManager builtin = new ReconnectionManager();
		// A missing file still loads with built-in delays, for example 600000 ms after
		// E_SOCKET_MAKE_FAIL.
		assertEquals(0, builtin.load("none.xml", "none"));
		builtin.setReconnectionStatus("E_SOCKET_MAKE_FAIL");
		assertEquals(600000, builtin.getConnectionTime());

		ResultDescriptor sms = new ResultDescriptor();
		assertEquals(0, sms.load("conf/sms/result.xml"));
		// Descriptions can be looked up with numeric or string type and code.
		assertEquals("insufficient count", sms.getDescription(13, 19));
		assertEquals("delivered", sms.getDescription("14", "00"));
		assertEquals("unregistered", sms.getDescription(13, 77));
		ResultDescriptor mms = new ResultDescriptor();
		assertEquals(0, mms.load("conf/mms/result.xml"));
		assertEquals("recorded, not finished", mms.getDescription("d", "5201"));
	}
}
