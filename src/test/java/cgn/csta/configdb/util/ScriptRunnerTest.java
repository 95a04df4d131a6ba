/*
 * Checks three behaviours of ScriptRunner's static helpers: how an AMO name is built from a CA
 * name, that an interrupted wait on a script gives false, and that scripts writing a megabyte of
 * output still finish and report success.
 */
package cgn.csta.configdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cgn.csta.configdb.WorkDir;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ScriptRunnerTest {

	@Test
	public void amoNameIsCutToFortyEightCharactersWithCommasReplaced() {
		assertEquals("CloudLink_CSTAProxy", ScriptRunner.convertCANameForAMONAME("CloudLink_CSTAProxy", "CloudLink"));
		assertEquals("a_b", ScriptRunner.convertCANameForAMONAME("a,b", "CloudLink"));

		String caName = "0123456789012345678901234567890123456789";
		String amoName = ScriptRunner.convertCANameForAMONAME(caName, "CloudLink");
		// With the prefix "CloudLink - " of 12 characters, the limit is 48 - 12 = 36, so the
		// 40-character CA name keeps its first 36 characters.
		assertEquals(48 - "CloudLink - ".length(), amoName.length());
		assertEquals(caName.substring(0, amoName.length()), amoName);
	}

	@Test
	public void amoScriptsWhoseWaitIsInterruptedReportFailure() throws Exception {
		WorkDir.prepare();

		// The interrupt flag is set before the call so the wait for the script is interrupted at
		// once.
		Thread.currentThread().interrupt();
		assertFalse(ScriptRunner.runAMOScript("100", "50", "CloudLink", "CloudLink_CSTAProxy", true));
		// The flag is set again because a wait that throws InterruptedException clears it.
		Thread.currentThread().interrupt();
		assertFalse(ScriptRunner.runAMOFeatureActScript());
	}

	/**
	 * A child process whose output is not read blocks once the pipe buffer fills, so the timeout
	 * turns such a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void amoScriptsWithMuchOutputFinish() throws Exception {
		for (String script : new String[] { "amo_config.sh", "amo_feature_ctrl.sh" }) {
			File file = new File("loud/bin", script);
			FileUtils.writeStringToFile(file, "#!/bin/sh\nyes | head -c 1000000\n", StandardCharsets.UTF_8);
			file.setExecutable(true);
		}
		// The static field stays changed for later tests in the same JVM.
		ScriptRunner.HOMEDIRECTORY = new File("loud").getAbsolutePath() + "/";

		assertTrue(ScriptRunner.runAMOScript("100", "50", "CloudLink", "CloudLink_CSTAProxy", true));
		assertTrue(ScriptRunner.runAMOFeatureActScript());
	}
}
