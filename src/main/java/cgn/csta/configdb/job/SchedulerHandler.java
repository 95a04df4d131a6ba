package cgn.csta.configdb.job;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Singleton, um den Scheduler zu starten.
 */
public class SchedulerHandler
{
	/** logger */
	private static final Logger logger = Logger.getLogger(SchedulerHandler.class);
	
	/** Instanz */
	private static SchedulerHandler instance = new SchedulerHandler();

	/** Scheduler */
	private Scheduler scheduler;

	/** Der Trigger */
	private Trigger trigger;
	
	/**
	 * Liefert die Instanz.
	 * @return Instanz.
	 */
	public static SchedulerHandler getInstance()
	{
		return instance;
	}

	/**
	 * Konstruktor. Konstruiert den Scheduler.
	 */
	private SchedulerHandler()
	{
		try
		{
			SchedulerFactory schedFact = new StdSchedulerFactory();
			scheduler = schedFact.getScheduler();
			scheduler.start();
		} 
		catch (SchedulerException ex)
		{
			logger.error(ex);
		}
	}

	/**
	 * plant ein Job fuer BackupDatabase.
	 * 
	 * @param properties
	 *            Parameter aus der PropertyDatei
	 */
	public void scheduleJob(Map<String, String> properties)
	{
		scheduleJob(getMaxBackupCount(properties), 
				getStartAt(properties), 
				getIntervalInMinutes(properties));
	}
	
	/**
	 * plant ein Job fuer BackupDatabase.
	 * @param maxBackupCount wie viele Datensicherungen vorhanden sein duerfen
	 * @param startAt wann der Job starten soll
	 * @param intervalInMinutes die Intervallzeit des Jobs
	 */
	public void scheduleJob(int maxBackupCount, Date startAt, int intervalInMinutes)
	{
		try
		{
			if(intervalInMinutes < 1)
			{
				logger.info("No backup interval configured.");
				return;
			}

			JobDetail job = JobBuilder.newJob(BackupDatabase.class)
					.withIdentity("BackupDatabase")
					.usingJobData("maxBackupCount", maxBackupCount)
					.build();
			trigger = TriggerBuilder.newTrigger()
					.withIdentity("trigger")
					.startAt(startAt)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMinutes(intervalInMinutes)
							.repeatForever())
					.build();

			scheduler.scheduleJob(job, trigger);
		} 
		catch (SchedulerException ex)
		{
			logger.error(ex);
		}
	}

	/**
	 * fuehrt einen Refresh der Properties durch.
	 * 
	 * @param properties
	 *            Parameter aus der PropertyDatei
	 */
	public void refreshJob(Map<String, String> properties)
	{
		refreshJob(getMaxBackupCount(properties), 
				getStartAt(properties), 
				getIntervalInMinutes(properties));
	}

	/**
	 * refreshJob fuer BackupDatabase.
	 * 
	 * @param maxBackupCount wie viele Datensicherungen vorhanden sein duerfen
	 * @param startAt wann der Job starten soll
	 * @param intervalInMinutes die Intervallzeit des Jobs
	 */
	public void refreshJob(int maxBackupCount, Date startAt, int intervalInMinutes)
	{
		try
		{
			if(intervalInMinutes < 1)
			{
				logger.info("No backup interval configured.");
				if(trigger != null)
				{
					scheduler.unscheduleJob(trigger.getKey());
				}
				return;
			}
			JobDetail job = JobBuilder.newJob(BackupDatabase.class)
					.withIdentity("BackupDatabase")
					.usingJobData("maxBackupCount", maxBackupCount)
					.build();
			scheduler.addJob(job, true, true);
			
			Trigger newTrigger = TriggerBuilder.newTrigger()
					.withIdentity("trigger")
					.forJob(job)
					.startAt(startAt)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMinutes(intervalInMinutes)
							.repeatForever())
					.build();
			
			// Kein Trigger geplant (Start oder Refresh ohne Intervall): neu planen
			if(trigger == null || scheduler.rescheduleJob(trigger.getKey(), newTrigger) == null)
			{
				scheduler.scheduleJob(newTrigger);
			}
			trigger = newTrigger;
		} 
		catch (SchedulerException ex)
		{
			logger.error(ex);
		}
	}
	
	/**
	 * Parameter startAt holen
	 * @param properties
	 * @return 
	 */
	private Date getStartAt(Map<String, String> properties)
	{
		Date startAt = new Date();
		if (properties.get("startAt") != null
				&& !properties.get("startAt").equals(""))
		{
			DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			try
			{
				startAt = dateFormat.parse(properties.get("startAt"));
			} catch (ParseException ex)
			{
				logger.error("StartAt date unparseable: "
						+ properties.get("startAt")
						+ " The expected format is: yyyy.MM.dd HH:mm.", ex);
			}
		}
		return startAt;
	}
	
	/**
	 * Parameter maxBackupCount holen
	 * @param properties
	 * @return 
	 */
	private int getMaxBackupCount(Map<String, String> properties)
	{
		return properties.get("maxBackupCount") != null && !properties.get("maxBackupCount").equals("") ? 
				Integer.parseInt(properties.get("maxBackupCount")) : 0;
		
	}
	
	/**
	 * Parameter intervalInMinutes holen
	 * @param properties
	 * @return 
	 */
	private int getIntervalInMinutes(Map<String, String> properties)
	{
		return properties.get("intervalInMinutes") != null && !properties.get("intervalInMinutes").equals("") ? 
				Integer.parseInt(properties.get("intervalInMinutes")) : 0;
	}
}
