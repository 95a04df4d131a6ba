package cgn.csta.configdb;

import cgn.csta.configdb.util.ScriptRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * Lays out the service's working directory, the one surefire runs the tests in, as the README's
 * start does, with the AMO stand-ins of stubs/bin; reads and writes its database directly.
 */
public class WorkDir {

	public static final File BASEDIR = new File(System.getProperty("basedir"));

	public static void prepare() throws IOException {
		for (String dir : new String[] { "config", "data", "backup", "Logs", "amo" }) {
			FileUtils.deleteDirectory(new File(dir));
		}
		FileUtils.copyDirectory(new File(BASEDIR, "src/main/config"), new File("config"));
		new File("data").mkdirs();
		ScriptRunner.HOMEDIRECTORY = new File(BASEDIR, "stubs").getAbsolutePath() + "/";
	}

	/** Runs the backup job that SchedulerHandler scheduled, on the scheduler it started, once. */
	public static void runBackupJob() throws Exception {
		Thread.sleep(20);
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		CountDownLatch done = new CountDownLatch(1);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
				done.countDown();
			}
		});
		scheduler.triggerJob(JobKey.jobKey("BackupDatabase"));
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("BackupDatabase did not run");
		}
		scheduler.getListenerManager().removeJobListener("test");
	}

	/** The name of the newest copy in backup/configdata. */
	public static String newestBackup() {
		String[] names = new File("backup/configdata").list();
		Arrays.sort(names);
		return names[names.length - 1];
	}

	/** Answer of an AMO stand-in, see stubs/bin. */
	public static void answer(String file, String text) throws IOException {
		FileUtils.writeStringToFile(new File("amo", file), text, StandardCharsets.UTF_8);
	}

	public static String read(String file) throws IOException {
		File f = new File(file);
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : null;
	}

	/** The value of an entry, or null. */
	public static String value(String type, String component, String name) throws SQLException {
		return query("select f.value from tbl_configurations f join tbl_components c on c.id=f.id_component"
				+ " join tbl_component_types t on t.id=c.id_component_type where t.name=? and c.name=? and f.name=?",
				type, component, name);
	}

	/** First column of the first row, or null. */
	public static String query(String sql, Object... params) throws SQLException {
		return queryIn("data/config.db", sql, params);
	}

	/** First column of the first row in the given database file, or null. */
	public static String queryIn(String database, String sql, Object... params) throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
				PreparedStatement statement = prepare(connection, sql, params);
				ResultSet result = statement.executeQuery()) {
			return result.next() ? result.getString(1) : null;
		}
	}

	public static void update(String sql, Object... params) throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:data/config.db");
				PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
