/*
 * Applies a component's stored configuration entries as live settings. Each Configuration's name
 * and value become one property. The Quartz set goes to the scheduler's refreshJob, and the log4j
 * set reconfigures logging through PropertyConfigurator.
 */
package cgn.csta.configdb.main;

import cgn.csta.configdb.entity.Component;
import cgn.csta.configdb.entity.Configuration;
import cgn.csta.configdb.job.SchedulerHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UpdateProperties {

	private final static Logger logger = Logger.getLogger(UpdateProperties.class);

	public static void updateQuartzProperties(Component component) {
		logger.info("Update quartz properties");
		List<Configuration> configurations = component.getConfigurations();

		Map<String, String> properties = new HashMap<String, String>();
		for (Configuration configuration : configurations) {
			// When two entries have the same name, the later one in the list wins.
			properties.put(configuration.getName(), configuration.getValue());
		}

		SchedulerHandler.getInstance().refreshJob(properties);
	}

	public static void updateLog4jProperties(Component component) {
		logger.info("Update log4j properties");
		List<Configuration> configurations = component.getConfigurations();

		Properties properties = new Properties();
		for (Configuration configuration : configurations) {
			// Properties is a Hashtable, so a configuration with a null name or value throws
			// NullPointerException here.
			properties.put(configuration.getName(), configuration.getValue());
		}

		PropertyConfigurator.configure(properties);
	}
}
