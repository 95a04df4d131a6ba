/*
 * Checks the backup scheduling of SchedulerHandler. With an interval of zero no BackupDatabase job
 * exists. With a positive interval, each run copies data/config.db into backup/configdata, and
 * only the configured number of newest copies stays.
 */
package cgn.csta.configdb.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cgn.csta.configdb.WorkDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

public class BackupDatabaseTest {

	@Test
	public void noIntervalSchedulesNothingAndEachRunKeepsTheNewestCopies() throws Exception {
		WorkDir.prepare();
		FileUtils.writeStringToFile(new File("data/config.db"), "database", StandardCharsets.UTF_8);
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("maxBackupCount", "2");
		// A start far in the future keeps the trigger from firing on its own, so only the manual
		// runs create copies.
		properties.put("startAt", "2099.01.01 00:00");
		properties.put("intervalInMinutes", "0");

		SchedulerHandler.getInstance().scheduleJob(properties);
		assertNull(new StdSchedulerFactory().getScheduler().getJobDetail(JobKey.jobKey("BackupDatabase")));

		properties.put("intervalInMinutes", "60");
		SchedulerHandler.getInstance().scheduleJob(properties);
		String[] copies = new String[4];
		for (int i = 0; i < copies.length; i++) {
			WorkDir.runBackupJob();
			copies[i] = WorkDir.newestBackup();
		}

		String[] kept = new File("backup/configdata").list();
		Arrays.sort(kept);
		// With maxBackupCount 2 and four runs, the first two copies are gone and the last two
		// remain, compared in name order.
		assertArrayEquals(new String[] { copies[2], copies[3] }, kept);
		assertEquals("database", WorkDir.read("backup/configdata/" + copies[3]));
	}
}
