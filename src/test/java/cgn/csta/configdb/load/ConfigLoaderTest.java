/*
 * Runs ConfigLoader.readConfiguration in a freshly prepared working directory and checks the
 * resulting database directly. The first start imports the files and sets configVersion, and a
 * restart keeps edited values. A missing input file leaves nothing stored until a later start
 * succeeds, and the CA component is created only when the answer files allow it. Answers of
 * external commands come from files under amo written with answer, and the calls those commands
 * received are read back from the .calls files there.
 */
package cgn.csta.configdb.load;

import static cgn.csta.configdb.WorkDir.answer;
import static cgn.csta.configdb.WorkDir.query;
import static cgn.csta.configdb.WorkDir.read;
import static cgn.csta.configdb.WorkDir.update;
import static cgn.csta.configdb.WorkDir.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgn.csta.configdb.WorkDir;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

public class ConfigLoaderTest {

	private static final String CA = "CA4000_CloudLink_CSTAProxy";

	@Before
	public void setUp() throws Exception {
		// Each test starts without a database, so its first start always imports.
		WorkDir.prepare();
	}

	private static void start() {
		new ConfigLoader().readConfiguration();
	}

	private static String configVersion() throws Exception {
		return query("select value from tbl_dbdata where key='configVersion'");
	}

	@Test
	public void firstStartImportsTheFilesAndUpgradesToTheLatestVersion() throws Exception {
		start();

		assertEquals("1102203", configVersion());
		assertEquals("1440", value("quartz", "configdb", "intervalInMinutes"));
		assertEquals("TRACE, AppenderConfigDB", value("log4j.properties", "configdb", "log4j.rootLogger"));
		assertEquals("Logs/xci_gui.log", value("log4j.properties", "xci_gui", "log4j.appender.AppenderGui.file"));
		assertEquals("Logs/jss_${jss_process}.log", value("log4j.properties", "jss", "log4j.appender.AppenderJSS.file"));
		assertEquals("Default", value("ca4000_temp", "default", "PROFILE_NAME"));
		assertEquals("UC", value("ca4000_temp", "profile_uc", "PROFILE_NAME"));
		assertEquals("Unify_Phone", value("ca4000_temp", "profile_unifyphone", "PROFILE_NAME"));
		assertNull(query("select id from tbl_components where name='profile_circuit'"));
		assertEquals("CSTAssl.jks", value("tomcat", "xci_core", "keystore"));
		assertEquals("1040", value("CICA", "CICA", "CA_PORT"));
		assertNull(value("CICA", "CICA", "GW_PORT"));
		assertEquals("1", value("diag", "diag", "ENABLE_PERF_DATA"));

		assertEquals("CloudLink", value("ca4000", CA, "PROFILE_NAME"));
		assertEquals("CloudLink_CSTAProxy", value("ca4000", CA, "APP_NAME_1"));
		assertEquals("8290", value("ca4000", CA, "TCP_PORT_1"));
		assertEquals("100", value("ca4000", CA, "GW_LINK_ID"));
		assertEquals("50", value("ca4000", CA, "GW_SUBAPPL_ID"));
		assertEquals("0", value("ca4000", CA, "PROFILE_CHANGED"));
		// The config call receives GW_LINK_ID, GW_SUBAPPL_ID, PROFILE_NAME and APP_NAME_1 as
		// stored, followed by calllog.
		assertEquals("100 50 CloudLink CloudLink_CSTAProxy calllog\n", read("amo/amo_config.calls"));
		assertEquals("act\n", read("amo/amo_feature_ctrl.calls"));

		Logger.getLogger(ConfigLoaderTest.class).info("logged from the stored settings");
		// The message reaching Logs/configdb.log shows that log4j was configured from the stored
		// settings.
		assertTrue(read("Logs/configdb.log").contains("logged from the stored settings"));
	}

	@Test
	public void restartKeepsTheDataAndFindsTheCloudLinkCA() throws Exception {
		start();
		String entries = query("select count(*) from tbl_configurations");
		// The edited value shows whether the second start imports the files again over existing
		// data.
		update("update tbl_configurations set value='60' where name='intervalInMinutes'");

		start();

		assertEquals("1102203", configVersion());
		assertEquals(entries, query("select count(*) from tbl_configurations"));
		assertEquals("60", value("quartz", "configdb", "intervalInMinutes"));
		// A single line means the second start made no further config call for the existing CA.
		assertEquals(1, read("amo/amo_config.calls").split("\n").length);
	}

	@Test
	public void missingFileRollsBackTheImportAndTheNextStartResumes() throws Exception {
		File init = new File("config/init.cfg");
		// Without init.cfg the import fails and is rolled back as a whole, so neither
		// configVersion nor any imported value is stored, while the files in config stay in place.
		init.delete();

		start();

		assertNull(configVersion());
		assertNull(value("quartz", "configdb", "intervalInMinutes"));
		assertTrue(new File("config/quartz.properties").exists());

		FileUtils.copyFile(new File(WorkDir.BASEDIR, "src/main/config/init.cfg"), init);
		start();

		assertEquals("1102203", configVersion());
		assertEquals("1440", value("quartz", "configdb", "intervalInMinutes"));
		assertTrue(query("select id from tbl_components where name='oami'") != null);
	}

	@Test
	public void cloudLinkCAWaitsForNoAPEAndAFreePairAndTakesTheNextFreePort() throws Exception {
		// CA1 already holds port 8290 and the pair 100/50, so a new CA has to take other values.
		FileUtils.writeStringToFile(new File("config/Connections/CA1/ca4000.cfg"),
				"TCP_PORT_1=8290\nGW_LINK_ID=100\nGW_SUBAPPL_ID=50\n", StandardCharsets.UTF_8);

		answer("isAPE", "1");
		start();
		assertEquals("8290", value("ca4000", "CA1", "TCP_PORT_1"));
		assertNull(query("select id from tbl_components where name=?", CA));

		answer("isAPE", "0");
		// no free pair, no answer, only pairs that CA1 holds
		for (String xappl : new String[] { "XAPPL-NOT-FREE", "", "XAPPL-OK [(150 D50)]" }) {
			answer("xappl", xappl);
			start();
			assertNull(query("select id from tbl_components where name=?", CA));
			assertNull(read("amo/amo_config.calls"));
		}

		// With the xappl answer file removed, the CA is created with TCP_PORT_1, GW_LINK_ID and
		// GW_SUBAPPL_ID each one above the values of CA1: 8291, 101 and 51.
		new File("amo/xappl").delete();
		start();
		assertEquals("8291", value("ca4000", CA, "TCP_PORT_1"));
		assertEquals("101", value("ca4000", CA, "GW_LINK_ID"));
		assertEquals("51", value("ca4000", CA, "GW_SUBAPPL_ID"));
		assertEquals("101 51 CloudLink CloudLink_CSTAProxy calllog\n", read("amo/amo_config.calls"));
	}

	@Test
	public void profileChangedFlagsACAThatDiffersFromItsTemplate() throws Exception {
		start();
		String id = query("select id from tbl_components where name=?", CA);

		// Changing GW_LINK_ID alone does not count as a difference from the template.
		update("update tbl_configurations set value='7' where name='GW_LINK_ID' and id_component=?", id);
		start();
		assertEquals("0", value("ca4000", CA, "PROFILE_CHANGED"));

		// Adding the further parameter ENABLE_SIP_URI makes the CA differ, so the next start sets
		// PROFILE_CHANGED to 1; flag 0 and the description key id_name follow the form the service
		// uses.
		update("insert into tbl_configurations (id_component, name, value, flag, description) values (?, ?, ?, 0, ?)",
				id, "ENABLE_SIP_URI", "1", id + "_ENABLE_SIP_URI");
		start();
		assertEquals("1", value("ca4000", CA, "PROFILE_CHANGED"));
	}
}
