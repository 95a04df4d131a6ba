package cgn.csta.configdb.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScriptRunner {

	/**
	 * The log4j logger.
	 */
	private static Logger logger = Logger.getLogger(ScriptRunner.class);

	/**
	 * Not final; every script path is built from it at call time, so reassigning it redirects all
	 * scripts.
	 */
	public static String HOMEDIRECTORY = "/opt/siemens/CSTA/";

	/**
	 * Run a shell command and return the result
	 *
	 * @param command
	 *            the command to run
	 * @return the value of the command
	 */
	private static String runCommand(String[] command) {
		// Output lines are joined with no separator, so line breaks are lost. Any IOException
		// yields "", and the exit status is never checked.
		String str = "";
		String line = "";
		BufferedReader in;
		try {
			Process p = Runtime.getRuntime().exec(command);

			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = in.readLine()) != null) {
				str += line;
			}
			in.close();

		} catch (IOException e) {
			logger.error("runCommand() failed: ", e);
			return "";
		}
		return str;
	}

	/**
	 * Run a shell command and return the result value.
	 *
	 * @param command
	 *            the command to run
	 * @return the exitValue of the command
	 */
	private static int runOneLineCommand(String command) {
		Process p;
		String str = "";
		String line = "";
		BufferedReader in;
		// -1 signals an error
		int exitSatus = -1;

		try {
			// exec(String) splits the command on whitespace, so no single argument may contain a
			// space.
			p = Runtime.getRuntime().exec(command);
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Standard output is drained before waitFor and then discarded; only the exit status
			// is returned.
			while ((line = in.readLine()) != null) {
				str += line;
			}
			in.close();

			// wait for the process to finish
			try {
				p.waitFor();
				// exitSatus stays -1 if exec fails or the wait is interrupted.
				exitSatus = p.exitValue();
			} catch (InterruptedException ie) {
				logger.error("runOneLineCommand(): " + "Execution of command: " + command
						+ " was interrupted by another thread. See ", ie);
			}
		} catch (IOException e) {
			logger.error("runOneLineCommand(): " + "Exception occurred while executing command: " + command + " : ", e);
		}

		return exitSatus;
	}

	/**
	 * Run an external script to get APE information.
	 *
	 * @return <code>true</code> if machine is APE <code>false</code> if machine
	 *         is not an APE.
	 */
	public static Boolean isAPE() {

		final String command = "sudo " + HOMEDIRECTORY + "bin/isAPE.sh";
		int exitStatus = runOneLineCommand(command);
		logger.debug("isAPE(): Result for " + command + " -> " + exitStatus);

		// exit status of 1 means it is an APE system
		return exitStatus == 1;
	}

	/**
	 * Calls a script and returns the response
	 * 
	 * @return an object containing (in case of success) the APPL and SUBAPPL request
	 */
	public static SingleApplCAObj getAvailableAPPLObject(List<String> configuredAPPL, List<String> configuredSUBAPPL) {
		SingleApplCAObj appl = new SingleApplCAObj();

		String[] getCommand = new String[3];
		getCommand[0] = "/bin/sh";
		getCommand[1] = "-c";
		getCommand[2] = ScriptRunner.HOMEDIRECTORY + "bin/detect_available_xappl.sh";

		String getStr = ScriptRunner.runCommand(getCommand);
		logger.debug("getAvailableAPPLObject(): Result for " + getCommand[2] + "   ->" + getStr);

		String command_status;
		// The first space-separated token is the status keyword, and the rest carries the payload.
		if (getStr.contains(" ")) {
			command_status = getStr.substring(0, getStr.indexOf(' '));
		} else {
			command_status = getStr;
		}
		switch (command_status) {
		case "AMO-FAILED": {
			logger.error("Could not run the required AMO commands");
			appl.setObjectToErrorState();
			break;
		}
		case "XAPPL-NOT-FREE": {
			logger.error("Could not detect an available AMO configuration");
			appl.setObjectToErrorState();
			break;
		}
		case "SSH-ERROR": {
			logger.error("Could not execute fsshr command to Assistant");
			appl.setObjectToErrorState();
			break;
		}
		case "XAPPL-OK": {

			logger.info("Valid XAPPL combinations detected");
			// Stays in error state unless a free pair is found below.
			appl.setObjectToErrorState();
			// Drops the first 10 characters and the last one. For example, "XAPPL-OK [(12 x5),(13
			// x6)]" becomes "(12 x5),(13 x6)".
			getStr = getStr.substring(10, getStr.length() - 1);
			String[] res = getStr.split(",");
			for (int i = 0; i < res.length; i++) {
				// Each entry loses its first and last character, so "(12 x5)" becomes the pair
				// "12" and "x5".
				String[] pair = res[i].substring(1, res[i].length() - 1).split(" ");
				if (pair.length != 2) {
					logger.error("Script error. Incomplete or corrupted XAPPL result");
				} else {
					// A pair is taken only if neither token is already configured. The second
					// token is compared as returned, leading character included.
					if (configuredAPPL.indexOf(pair[0]) == -1 && configuredSUBAPPL.indexOf(pair[1]) == -1) {
						try {
							appl.setAppl(Integer.parseInt(pair[0]));
							// Drops the leading character of the second token, so "x5" gives
							// subappl 5.
							appl.setSubappl(Integer.parseInt(pair[1].substring(1)));
							logger.info("Valid XAPPL found " + res[i] + ". Values are also free in CSTA DB");
							// Leaves only the for loop, so the first free pair wins.
							break;
						} catch (NumberFormatException nfe) {
							logger.error(
									"Incorrect number format of APPL / SUBAPPL. Check the logs for more details.", nfe);
							// The loop continues after this, so a later valid pair overwrites the
							// -1 values.
							appl.setObjectToErrorState();
						}
					} else {
						// If no pair is free, appl and subappl stay in the -1 error state.
						logger.error("RMX FREE XAPPL " + res[i] + " values detected, but they are already in use in CSTA DB.");
					}
				}
			}

			break;
		}
		// An unrecognised status, including the empty output of a failed run, is an error.
		default: {
			logger.error("Unknown reponse :" + getStr);
			appl.setObjectToErrorState();
			break;
		}
		}

		return appl;

	}

	/**
	 * Calls an external script to configure the CAs in Assistant
	 * 
	 * @param gwLinkId
	 *            gateway ID to be used for the CAName of the LinkID=0. For example (XXXX [LinkID= 0]
	 *            YYYY[LinkID=1] UUUU[LinkID=2])
	 * @param gwSubapplId
	 *            gateway ID to be used for the SUBAPPL. For example SSSSSSS of the LinkID=1
	 * @param profileName
	 *            the name of the profile template to be used for configuring the CAs. For Example XXXX
	 * @param caName
	 *            the CAName name of the linkpair, converted by {@link #convertCANameForAMONAME}
	 * @param calllog
	 *            if set, "calllog" is passed to the script as an extra parameter
	 * @return <code>true</code> if the script finished ok
	 */
	public static Boolean runAMOScript(String gwLinkId, String gwSubapplId, String profileName, String caName,
			boolean calllog) {

		File file = new File(HOMEDIRECTORY + "bin/amo_config.sh");
		List<String> command = new ArrayList<String>();
		command.add("sudo");
		command.add(file.toString());
		command.add(gwLinkId);
		command.add(gwSubapplId);
		command.add(profileName);
		// Shortened so that "profileName - caName" fits in 48 characters.
		command.add(convertCANameForAMONAME(caName, profileName));
		// calllog is the 1st optional parameter
		if (calllog) {
			command.add("calllog");
		}
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		// The output is not read, so it is discarded and cannot fill the pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// Get the return status from the process if not returns -1

		int scriptRc = -1;
		try {
			Process shell = pb.start();
			scriptRc = shell.waitFor();
		} catch (Exception e) {
			logger.error("Could not trigger AMO script process. Please try again from the GUI");
			return false;
		}

		// Exit code 5 means already configured, 1 to 4 means file system access, and 200 or above
		// means the Assistant is unavailable. Every other code returns true.
		if (scriptRc == 5) {
			logger.warn("This ACL link pair may have already been configured.");
		} else if (scriptRc <= 4 && scriptRc >= 1) {
			logger.warn("Cannot access to the file system, exit code: " + scriptRc);
		} else if (scriptRc >= 200) {
			logger.error("Assistant is not available, exit code: " + scriptRc);
		} else {
			logger.info("AMO script finished ok. RC=" + scriptRc);
			return true;
		}

		return false;

	}

	/**
	 * Util method to convert a CA name to an AMO Name. The comma character is replaced by
	 * underscore '_' and the name is shortened so that "profileName - caName" fits 48 chars
	 * 
	 * @param caName
	 *            the CA name initially
	 * @param profileName
	 *            the ACL profile template name
	 * @return the converted AMO NAME
	 */
	public static String convertCANameForAMONAME(String caName, String profileName) {
		// Commas are replaced first, so the length check counts the replaced name.
		caName = caName.replace(',', '_');
		// profileName - <caName>
		// 3 extra chars for the string " - ", MAX 48 characters
		String amoCaName = profileName + " - " + caName;

		// in case of overflow the CA name part is cut at 48 characters of the full name
		if (amoCaName.length() > 48) {
			// The end index is always 48. For example, a 16-character profile with a 40-character
			// CA name gives 59 characters, and the CA part becomes characters 19 to 47, which is
			// 29 characters.
			caName = amoCaName.substring(profileName.length() + 3,
					amoCaName.length() - (amoCaName.length() - (48)));
		}
		return caName;
	}

	/**
	 * Calls an external script to activate the AMO features.
	 *
	 * @return a boolean that shows if the activation was successful or no
	 */
	public static Boolean runAMOFeatureActScript() {

		File file = new File(HOMEDIRECTORY + "bin/amo_feature_ctrl.sh");
		List<String> command = new ArrayList<String>();
		command.add("sudo");
		command.add(file.toString());
		command.add("act");
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		// The output is not read, so it is discarded and cannot fill the pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

		int scriptRc = -1;
		try {
			Process shell = pb.start();
			scriptRc = shell.waitFor();
		} catch (Exception e) {
			logger.error("Could not trigger AMO script process. Please try again from the GUI");
			return false;
		}

		// Exit codes map exactly as in runAMOScript.
		if (scriptRc == 5) {
			logger.warn("AMO configuration might already exist.");
		} else if (scriptRc <= 4 && scriptRc >= 1) {
			logger.warn("Cannot access to the file system, exit code: " + scriptRc);
		} else if (scriptRc >= 200) {
			logger.error("Assistant is not available, exit code: " + scriptRc);
		} else {
			logger.info("AMO script finished ok. RC=" + scriptRc);
			return true;
		}

		return false;

	}
}
