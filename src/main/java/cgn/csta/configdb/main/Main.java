/*
 * Starts the configuration database service. It reads the configuration, schedules the backup job
 * with the Quartz properties, starts the reload sender on its own thread, and then creates and
 * starts the message server. stop halts the sender and the server, and getPort blocks until start
 * has created the server.
 */
package cgn.csta.configdb.main;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdb.job.SchedulerHandler;
import cgn.csta.configdb.load.ConfigLoader;
import cgn.csta.proto.server.MainThread;

import org.apache.log4j.Logger;

public class Main {

	private static Logger logger = Logger.getLogger(Main.class);

	private static volatile MainThread<ConfigMsg.ConfigMessage> mainThread;

	public static void start() {
		ConfigLoader configLoader = new ConfigLoader();
		configLoader.readConfiguration();

		logger.info("Starting configDB");

		logger.info("Starting backup scheduler");
		SchedulerHandler.getInstance().scheduleJob(configLoader.getQuartzProperties());

		new Thread(ReloadMessageSender.getInstance()).start();

		// A missing configdb.port property gives 0. A non-numeric value throws before mainThread
		// is assigned, so getPort would then wait forever.
		int port = Integer.parseInt(System.getProperty("configdb.port", "0"));
		mainThread = new MainThread<ConfigMsg.ConfigMessage>("MainThread", new ConfigMessageHandler(), port,
				ConfigMsg.ConfigMessage.class);
		mainThread.start();
	}

	public static void stop() {
		ReloadMessageSender.getInstance().stop();
		if (mainThread != null) {
			mainThread.stopSmoothly();
		}
	}

	public static int getPort() {
		// This polls until start assigns mainThread; the field is volatile, so the write from the
		// starting thread is seen here.
		for (int i = 0; mainThread == null; i++) {
			waitToStart(i);
		}
		return mainThread.getPort();
	}

	private static void waitToStart(int i) {
		// The wait backs off: tries 0 to 9 sleep 1 s, tries 10 to 99 sleep 10 s, and later tries
		// sleep 60 s. Interrupts are swallowed and the wait goes on.
		if (i < 10) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
		} else if (i < 100) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
			}
		} else {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static void main(String[] args) {
		start();
	}
}
