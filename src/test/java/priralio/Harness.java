package priralio;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.StandInGateway;

/**
 * Test helper: a temporary agent home (a copy of conf/ with settings changed), the stand-in
 * gateway on free ports, agent programs started as processes the way a user starts them, and the
 * test database (setting test.db.url, default the local MariaDB database test).
 */
public class Harness implements AutoCloseable {
	public static final String DB_URL = System.getProperty("test.db.url", System.getenv().getOrDefault("TEST_DB_URL",
			"jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000"));

	public final Path home;
	public StandInGateway gateway;
	public final Map<String, Integer> ports = new HashMap<>();
	/** The working directory of the programs started, null for this one. */
	public File dir = null;
	final List<Process> processes = new ArrayList<>();

	public Harness() throws Exception {
		home = Files.createTempDirectory("agent-home");
		copy(Paths.get("conf"), home.resolve("conf"));
		set("db.url", DB_URL);
		set("log.set.path", home.resolve("logs").toString());
		for (String name : new String[] { "sms", "mms", "oldmms", "pi", "mo" }) ports.put(name, freePort());
		set("sms.gw.port", ports.get("sms") + "");
		set("mms.gw.port", ports.get("mms") + "");
		set("mms.oldgw.port", ports.get("oldmms") + "");
		set("pi.gw.port", ports.get("pi") + "");
		set("mmsmo.listen.port", ports.get("mo") + "");
		for (String agent : new String[] { "sms", "mms", "pi" }) {
			Path file = home.resolve("conf/" + agent + "/reconnect-time-" + agent + ".xml");
			Files.writeString(file, Files.readString(file).replaceAll("milliseconds=\"\\d+\"", "milliseconds=\"1000\""));
		}
		for (String table : new String[] { "SMS_MSG", "SMS_LOG", "SMS_MO", "SMS_MO_MAP", "MMS_MSG", "MMS_LOG", "MMS_MO", "PI_MSG", "AGENT_WATCHDOG" }) {
			sql("DROP TABLE IF EXISTS " + table);
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (var paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sets one key of the home's agent.conf. */
	public Harness set(String key, String value) throws Exception {
		Path conf = home.resolve("conf/agent.conf");
		String text = Files.readString(conf);
		String line = key + " = " + value;
		text = text.matches("(?s).*(?m:^" + key.replace(".", "\\.") + " =.*$).*")
				? text.replaceAll("(?m)^" + key.replace(".", "\\.") + " =.*$", java.util.regex.Matcher.quoteReplacement(line))
				: text + "\n" + line + "\n";
		Files.writeString(conf, text);
		return this;
	}

	/** Drops one key from the home's agent.conf. */
	public Harness remove(String key) throws Exception {
		Path conf = home.resolve("conf/agent.conf");
		Files.writeString(conf, Files.readString(conf).replaceAll("(?m)^" + key.replace(".", "\\.") + " =.*$", ""));
		return this;
	}

	public String config() {
		return home.resolve("conf/agent.conf").toString();
	}

	public StandInGateway gateway(String accounts, String... protocols) throws Exception {
		gateway = new StandInGateway(accounts, "conf/pi/phoneinfo.txt");
		for (String protocol : protocols) gateway.listen(protocol, ports.get(protocol));
		return gateway;
	}

	/** Starts a main class as a process, with the home's config. */
	public Process start(String main_class, String... extra) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), main_class, "-config:" + config(), "-process_id:t" + processes.size()));
		cmd.addAll(List.of(extra));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(home.resolve("out" + processes.size() + ".txt").toFile()).start();
		processes.add(p);
		return p;
	}

	/**
	 * Starts the agent ("sms", "mms" or "pi") without its query file: true when it says that its
	 * queries didn't load.
	 */
	public boolean saysQueriesMissing(String main_class, String agent) throws Exception {
		Files.delete(home.resolve("conf/" + agent + "/sql-" + agent + "-mysql.xml"));
		int index = processes.size();
		start(main_class);
		return outputHas(index, "can't load querys. file=[", 30);
	}

	public String output(int index) throws Exception {
		return Files.readString(home.resolve("out" + index + ".txt"));
	}

	/** Polls the output of the index-th program started until it holds the text, up to the seconds given. */
	public boolean outputHas(int index, String text, int seconds) throws Exception {
		return waitUntil(() -> {
			try { return output(index).contains(text); } catch (Exception e) { return false; }
		}, seconds);
	}

	public String log(String name) throws Exception {
		File f = home.resolve("logs/" + name).toFile();
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(DB_URL, "root", "");
	}

	public static int sql(String sql) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			return s.executeUpdate(sql);
		}
	}

	public static List<Map<String, String>> query(String sql) throws Exception {
		List<Map<String, String>> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				rows.add(row);
			}
		} catch (java.sql.SQLException e) {
			return rows;
		}
		return rows;
	}

	/** Polls the query until the rows pass, up to the seconds given; returns the last rows. */
	public static List<Map<String, String>> waitFor(String sql, Predicate<List<Map<String, String>>> ok, int seconds) throws Exception {
		List<Map<String, String>> rows = query(sql);
		for (long end = System.currentTimeMillis() + seconds * 1000L; !ok.test(rows) && System.currentTimeMillis() < end; rows = query(sql)) {
			Thread.sleep(500);
		}
		return rows;
	}

	public static boolean waitUntil(java.util.function.BooleanSupplier ok, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(300)) {
			if (ok.getAsBoolean()) return true;
		}
		return ok.getAsBoolean();
	}

	@Override
	public void close() throws Exception {
		for (Process p : processes) {
			p.destroy();
			if (!p.waitFor(40, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
		}
		if (gateway != null) gateway.close();
	}
}
