package cgn.csta.configdb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptRunnerTest {

	@Test
	public void amoNameIsCutToFortyEightCharactersWithCommasReplaced() {
		assertEquals("CloudLink_CSTAProxy", ScriptRunner.convertCANameForAMONAME("CloudLink_CSTAProxy", "CloudLink"));
		assertEquals("a_b", ScriptRunner.convertCANameForAMONAME("a,b", "CloudLink"));

		String caName = "0123456789012345678901234567890123456789";
		String amoName = ScriptRunner.convertCANameForAMONAME(caName, "CloudLink");
		assertEquals(48 - "CloudLink - ".length(), amoName.length());
		assertEquals(caName.substring(0, amoName.length()), amoName);
	}
}
