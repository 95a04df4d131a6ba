package cgn.csta.configdb.job;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Implementiert einen Job, der die Datenbank sichert.
 */
public class BackupDatabase implements Job
{
	/** Log4j logger */
	private static final Logger logger = Logger.getLogger(BackupDatabase.class);
	
	/** Unterverzeichnis, in dem die Sicherung abgelegt wird */
	private final String dataDir = "backup/configdata/";
	
	/**
	 * Durch den Quartz Scheduler ausgefuehrt. Kopiert die Datenbank Datei config.db in das Unterverzeichnis backup/configdata/
	 * als config.<timestamp>.db. Es werden nur max. maxBackupCount Sicherungen behalten.
	 * @param jec der Job
	 * @throws org.quartz.JobExecutionException Ausnahme beim DB Backup Job
	 */
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException
	{
		logger.info("DB backup");
		File dataDirectory = new File(dataDir);
		if(!dataDirectory.exists())
		{
			if(!dataDirectory.mkdirs())
			{
				logger.error("Directory " + dataDir + " doesn't exist, create isn't successful");
			}
		}
		
		copyFile("data/config.db", dataDir + "config." + new Date().getTime() + ".db");
		deleteOldFiles(jec.getJobDetail().getJobDataMap().getInt("maxBackupCount"));
	}

	/**
	 * Kopiert die aktuelle Datenbank Datei ins Sicherungsverzeichnis.
	 * @param sourceFileName Quelldatei
	 * @param backupFileName Zieldatei
	 */
	private void copyFile(String sourceFileName, String backupFileName)
	{
		try
		{
			File file = new File(sourceFileName);
			File backupFile = new File(backupFileName);
			
			try (InputStream in = new FileInputStream(file);
					OutputStream out = new FileOutputStream(backupFile))
			{
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			logger.info("Backup created: " + backupFile.getName());
		} 
		catch(IOException ex)
		{
			logger.error("Database backup not successful.", ex);
		}
	}

	/**
	 * Loescht die aeltesten Dateien im Sicherungsverzeichnis, wenn mehr vorhanden 
	 * sind als durch den Parameter maxBackupCount angegeben
	 * @param maxBackupCount Maximale Anzahl Datenbankdateien im Sicherungsverzeichnis
	 */
	private void deleteOldFiles(int maxBackupCount)
	{
		logger.trace("deleteOldFiles()");
		if(maxBackupCount > 0)
		{
			File dataDirectory = new File(dataDir);
			String[] files = dataDirectory.list(new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String name)
				{
					return name.startsWith("config.") && name.endsWith(".db");
				}
			});
			// neueste Dateien zuerst
			Arrays.sort(files, new Comparator<String>()
			{
				@Override
				public int compare(String o1, String o2)
				{
					File file1 = new File(dataDir + o1);
					File file2 = new File(dataDir + o2);
					return Long.compare(file2.lastModified(), file1.lastModified());
				}
			});

			for(int i = maxBackupCount; i < files.length; i++)
			{
				logger.info("Delete old file: " + files[i]);
				new File(dataDir + files[i]).delete();
			}
		}
	}
}
