/*
 * Checks that refreshJob keeps the backup trigger in step with intervalInMinutes. Zero removes the
 * trigger. A positive value schedules it with that many minutes as its repeat interval, both after
 * a start without an interval and after a refresh that removed it.
 */
package cgn.csta.configdb.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerHandlerTest {

	private static SimpleTrigger trigger() throws Exception {
		return (SimpleTrigger) new StdSchedulerFactory().getScheduler().getTrigger(TriggerKey.triggerKey("trigger"));
	}

	private static void refresh(Map<String, String> properties, String intervalInMinutes) {
		properties.put("intervalInMinutes", intervalInMinutes);
		SchedulerHandler.getInstance().refreshJob(properties);
	}

	@Test
	public void refreshSchedulesTheBackupAfterAStartOrARefreshWithoutInterval() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("intervalInMinutes", "0");
		SchedulerHandler.getInstance().scheduleJob(properties);
		// Refreshing with zero right after scheduling with zero still leaves no trigger.
		refresh(properties, "0");
		assertNull(trigger());

		refresh(properties, "30");
		// 30 minutes give 30 × 60000 = 1800000 milliseconds.
		assertEquals(30 * 60000, trigger().getRepeatInterval());

		refresh(properties, "0");
		assertNull(trigger());

		refresh(properties, "45");
		assertEquals(45 * 60000, trigger().getRepeatInterval());
	}
}
