/*
 * Starts the service through Main and talks to it with ProtoClient, one connection per request,
 * checking each message type end to end. All tests share one running service and one database, so
 * each test adds its own components such as set_test or delete_test instead of relying on an empty
 * state. Tests that change the quartz component leave its backup interval changed. The registry
 * file maps configdb to the bound port so that reload requests the service sends reach the service
 * itself, and stopService then checks that the port is closed.
 */
package cgn.csta.configdb.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdb.WorkDir;
import cgn.csta.proto.client.ProtoClient;
import cgn.csta.proto.jss.PCMessageClient;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The configDB service as Main starts it, asked over its port as the components ask it.
 */
public class MainTest {

	/**
	 * The port Main reports after binding; it is set once before any test and read by every
	 * request.
	 */
	private static int port;

	@BeforeClass
	public static void startService() throws Exception {
		WorkDir.prepare();
		// Port 0 leaves the choice of port to the system, so the real port has to be read after
		// start.
		System.setProperty("configdb.port", "0");
		System.setProperty(PCMessageClient.REGISTRY_FILE, "registry.properties");
		Main.start();
		port = Main.getPort();
		// Written after start because the port is only known then; reload messages for configdb
		// look this port up in the file.
		FileUtils.writeStringToFile(new File("registry.properties"), "configdb=" + port + "\n", StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stopService() throws Exception {
		Main.stop();
		try {
			// Connecting after stop must fail with ConnectException; a successful connect means
			// the listener is still open.
			new Socket("localhost", port).close();
			fail("port " + port + " still open after stop");
		} catch (ConnectException expected) {
		}
	}

	private static ConfigMsg.ConfigMessage.Builder request(ConfigMsg.MessageType type) {
		return ConfigMsg.ConfigMessage.newBuilder().setMessageType(type);
	}

	/**
	 * Opens a new connection for each request, writes one message and reads one answer before
	 * closing the connection.
	 */
	private static ConfigMsg.ConfigMessage send(ConfigMsg.ConfigMessage.Builder request) throws IOException {
		ProtoClient<ConfigMsg.ConfigMessage> client = new ProtoClient<ConfigMsg.ConfigMessage>(port, "localhost",
				ConfigMsg.ConfigMessage.class);
		client.initConnection();
		client.writeToSocket(request.build());
		ConfigMsg.ConfigMessage answer = client.readFromSocket();
		client.closeConnection();
		return answer;
	}

	/**
	 * Finds the id by name in the full type list, because ids are generated and not known in
	 * advance.
	 */
	private static int typeId(String name) throws IOException {
		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_GET_COMPONENT_TYPES)
				.setGetComponentTypes(ConfigMsg.GetComponentTypes.getDefaultInstance()));
		for (ConfigMsg.ComponentTypeEntry type : answer.getComponentTypeList().getComponentListList()) {
			if (type.getName().equals(name)) {
				return type.getIdComponentType();
			}
		}
		throw new AssertionError("no type " + name);
	}

	/**
	 * A null type id leaves the field unset, and the service then answers with all components.
	 */
	private static List<ConfigMsg.ComponentEntry> components(Integer typeId) throws IOException {
		ConfigMsg.GetComponents.Builder getComponents = ConfigMsg.GetComponents.newBuilder();
		if (typeId != null) {
			getComponents.setIdComponentType(typeId);
		}
		return send(request(ConfigMsg.MessageType.MT_REQ_GET_COMPONENTS).setGetComponents(getComponents))
				.getComponentList().getComponentListList();
	}

	private static List<String> names(List<ConfigMsg.ComponentEntry> components) {
		List<String> names = new ArrayList<String>();
		for (ConfigMsg.ComponentEntry component : components) {
			names.add(component.getName());
		}
		return names;
	}

	/**
	 * Makes two requests per lookup: the type list to get the type id, then the components of that
	 * type.
	 */
	private static int componentId(String type, String name) throws IOException {
		for (ConfigMsg.ComponentEntry component : components(typeId(type))) {
			if (component.getName().equals(name)) {
				return component.getIdComponent();
			}
		}
		throw new AssertionError("no component " + name);
	}

	/**
	 * Fails the test unless the answer is MT_RES_CONFIGURATION, so callers only ever get entry
	 * lists.
	 */
	private static List<ConfigMsg.ConfigurationEntry> configuration(ConfigMsg.GetConfiguration.Builder get)
			throws IOException {
		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_GET_CONFIGURATION).setGetConfiguration(get));
		assertEquals(ConfigMsg.MessageType.MT_RES_CONFIGURATION, answer.getMessageType());
		return answer.getConfiguration().getConfigurationEntryList();
	}

	/** Entries of one component by name. */
	private static Map<String, ConfigMsg.ConfigurationEntry> entries(int componentId) throws IOException {
		Map<String, ConfigMsg.ConfigurationEntry> entries = new HashMap<String, ConfigMsg.ConfigurationEntry>();
		for (ConfigMsg.ConfigurationEntry entry : configuration(ConfigMsg.GetConfiguration.newBuilder().setIdComponent(componentId))) {
			entries.put(entry.getName(), entry);
		}
		return entries;
	}

	private static ConfigMsg.ConfigurationEntry entry(String name, String value) {
		return ConfigMsg.ConfigurationEntry.newBuilder().setName(name).setValue(value).build();
	}

	/**
	 * Sends all entries in one SetConfiguration and asserts that the answer is an ack, leaving
	 * ACK_OK or ACK_NOK for the caller to check.
	 */
	private static ConfigMsg.Ack set(int componentId, ConfigMsg.SetMode mode, ConfigMsg.ConfigurationEntry... entries)
			throws IOException {
		ConfigMsg.SetConfiguration setConfiguration = ConfigMsg.SetConfiguration.newBuilder()
				.setIdComponent(componentId)
				.setMode(mode)
				.setConfiguration(ConfigMsg.Configuration.newBuilder().addAllConfigurationEntry(Arrays.asList(entries)))
				.build();
		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_SET_CONFIGURATION).setSetConfiguration(setConfiguration));
		assertEquals(ConfigMsg.MessageType.MT_RES_ACK, answer.getMessageType());
		return answer.getAck();
	}

	private static ConfigMsg.Ack addComponent(String type, String name) throws IOException {
		return send(request(ConfigMsg.MessageType.MT_REQ_ADD_COMPONENT).setAddComponent(ConfigMsg.AddComponent.newBuilder()
				.setIdComponentType(typeId(type)).setComponentName(name))).getAck();
	}

	private static ConfigMsg.Ack reload(int componentId) throws IOException {
		return send(request(ConfigMsg.MessageType.MT_REQ_RELOAD_COMPONENT).setReloadComponent(
				ConfigMsg.ReloadComponent.newBuilder().setIdComponent(componentId))).getAck();
	}

	/**
	 * The trigger's repeat interval in milliseconds divided by 60000; fails with a
	 * NullPointerException if no trigger named trigger exists.
	 */
	private static long backupIntervalInMinutes() throws Exception {
		return ((SimpleTrigger) new StdSchedulerFactory().getScheduler().getTrigger(TriggerKey.triggerKey("trigger")))
				.getRepeatInterval() / 60000;
	}

	@Test
	public void getComponentTypesAnswersEveryType() throws Exception {
		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_GET_COMPONENT_TYPES)
				.setGetComponentTypes(ConfigMsg.GetComponentTypes.getDefaultInstance()));

		assertEquals(ConfigMsg.MessageType.MT_RES_COMPONENT_TYPE_LIST, answer.getMessageType());
		List<String> names = new ArrayList<String>();
		for (ConfigMsg.ComponentTypeEntry type : answer.getComponentTypeList().getComponentListList()) {
			names.add(type.getName());
		}
		// Uses containsAll rather than equality, since further types may exist.
		assertTrue(names.containsAll(Arrays.asList("quartz", "log4j.properties", "ca4000_temp", "ca4000", "CICA", "diag")));
	}

	@Test
	public void getComponentsAnswersAllOrThoseOfOneType() throws Exception {
		int ca4000 = typeId("ca4000");
		List<ConfigMsg.ComponentEntry> cas = components(ca4000);

		// Type ca4000 holds only the CA component created at the first start.
		assertEquals(Arrays.asList("CA4000_CloudLink_CSTAProxy"), names(cas));
		assertEquals(ca4000, cas.get(0).getIdComponentType());
		List<String> all = names(components(null));
		assertTrue(all.containsAll(Arrays.asList("CA4000_CloudLink_CSTAProxy", "configdb", "profile_uc", "CICA")));
	}

	@Test
	public void getConfigurationAnswersOneComponentOneTypeOrAll() throws Exception {
		int cica = componentId("CICA", "CICA");
		ConfigMsg.ConfigurationEntry caPort = entries(cica).get("CA_PORT");
		assertEquals("1040", caPort.getValue());
		assertEquals("CICA_CA_PORT", caPort.getDescription());
		assertEquals(cica, caPort.getIdComponent());
		assertEquals(0, caPort.getFlags());

		int diag = componentId("diag", "diag");
		List<ConfigMsg.ConfigurationEntry> ofType = configuration(ConfigMsg.GetConfiguration.newBuilder().setIdComponentType(typeId("diag")));
		// Asked by type, the answer holds six entries, and every one of them belongs to the diag
		// component.
		assertEquals(6, ofType.size());
		for (ConfigMsg.ConfigurationEntry entry : ofType) {
			assertEquals(diag, entry.getIdComponent());
		}

		// An empty GetConfiguration asks for every entry of every component.
		List<ConfigMsg.ConfigurationEntry> all = configuration(ConfigMsg.GetConfiguration.newBuilder());
		assertTrue(all.contains(caPort));
		assertTrue(all.containsAll(ofType));
	}

	@Test
	public void setConfigurationMatchesByIdElseByNameAndOnlyDeleteModeDeletesTheRest() throws Exception {
		assertEquals(ConfigMsg.AckCode.ACK_OK, addComponent("diag", "set_test").getAckCode());
		int id = componentId("diag", "set_test");

		// New entries get the description key id_name, for example 5_a for component 5.
		assertEquals(ConfigMsg.AckCode.ACK_OK, set(id, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("a", "1"), entry("b", "2")).getAckCode());
		assertEquals(id + "_a", entries(id).get("a").getDescription());

		set(id, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("b", "3"), entry("c", "4"));
		// UPDATE changed b, added c and kept a, which the second request did not mention, giving 3
		// entries.
		Map<String, ConfigMsg.ConfigurationEntry> entries = entries(id);
		assertEquals(3, entries.size());
		assertEquals("1", entries.get("a").getValue());
		assertEquals("3", entries.get("b").getValue());
		assertEquals("4", entries.get("c").getValue());

		// The entry carries a's id but a new name; matching by id wins, so a gets the value 9 and
		// keeps its name.
		ConfigMsg.ConfigurationEntry byId = entry("other name", "9").toBuilder().setIdConfigEntry(entries.get("a").getIdConfigEntry()).build();
		// In DELETE mode every entry missing from the request is removed, here b and c, leaving
		// one entry.
		assertEquals(ConfigMsg.AckCode.ACK_OK, set(id, ConfigMsg.SetMode.SET_MODE_DELETE, byId).getAckCode());
		entries = entries(id);
		assertEquals(1, entries.size());
		assertEquals("9", entries.get("a").getValue());

		// Flag 99 is refused and the whole request fails with ACK_NOK, so the valid change of a to
		// 10 in the same request is not stored either.
		ConfigMsg.ConfigurationEntry badFlag = entry("d", "5").toBuilder().setFlags(99).build();
		assertEquals(ConfigMsg.AckCode.ACK_NOK, set(id, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("a", "10"), badFlag).getAckCode());
		assertEquals(entries, entries(id));
	}

	@Test
	public void addComponentRefusesAnExistingName() throws Exception {
		assertEquals(ConfigMsg.AckCode.ACK_OK, addComponent("CICA", "CICA_2").getAckCode());
		assertTrue(names(components(typeId("CICA"))).contains("CICA_2"));

		// Names must be unique across types: a name already used under CICA is refused under diag.
		ConfigMsg.Ack again = addComponent("diag", "CICA_2");
		assertEquals(ConfigMsg.AckCode.ACK_NOK, again.getAckCode());
		assertEquals("Component already exists.", again.getMessage());
	}

	@Test
	public void deleteComponentRemovesItAndItsEntries() throws Exception {
		addComponent("diag", "delete_test");
		int id = componentId("diag", "delete_test");
		set(id, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("x", "1"), entry("y", "2"));

		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_DELETE_COMPONENT)
				.setDeleteComponent(ConfigMsg.DeleteComponent.newBuilder().setIdComponent(id)));

		assertEquals(ConfigMsg.AckCode.ACK_OK, answer.getAck().getAckCode());
		assertFalse(names(components(null)).contains("delete_test"));
		// No remaining entry may point at the deleted id, so the component's entries were removed
		// with it.
		for (ConfigMsg.ConfigurationEntry entry : configuration(ConfigMsg.GetConfiguration.newBuilder())) {
			assertTrue(entry.getIdComponent() != id);
		}
	}

	@Test
	public void languageTextFallsBackToTheRootLocaleAndIsEmptyWithoutText() throws Exception {
		// Stores a de_DE text for greeting and root texts for greeting and farewell; the empty
		// locale is the root locale.
		for (String[] text : new String[][] { { "de_DE", "greeting", "Hallo" }, { "", "greeting", "Hello" }, { "", "farewell", "Bye" } }) {
			ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_SET_LANGUAGE_TEXT)
					.setSetLanguagetext(ConfigMsg.SetLanguageText.newBuilder().setLocale(text[0])
							.addLanguageTextList(ConfigMsg.LanguageTextEntry.newBuilder().setKey(text[1]).setValue(text[2]))));
			assertEquals(ConfigMsg.AckCode.ACK_OK, answer.getAck().getAckCode());
		}
		// The description key of the quartz component's startAt parameter, whose text the import
		// stored.
		String startAt = componentId("quartz", "configdb") + "_startAt";

		// Asked in de_DE, greeting has its own text, farewell falls back to the root text, and no
		// text has none, so an empty string takes its place; the answers keep the order of the
		// keys.
		ConfigMsg.ConfigMessage answer = send(request(ConfigMsg.MessageType.MT_REQ_GET_LANGUAGE_TEXT)
				.setGetLanguagetext(ConfigMsg.GetLanguageText.newBuilder().setLocale("de_DE")
						.addAllKey(Arrays.asList("greeting", "farewell", startAt, "no text"))));

		assertEquals(ConfigMsg.MessageType.MT_RES_LANGUAGE_TEXT_LIST, answer.getMessageType());
		assertEquals("de_DE", answer.getLanguagetextList().getLocale());
		List<String> values = new ArrayList<String>();
		for (ConfigMsg.LanguageTextEntry text : answer.getLanguagetextList().getLanguageTextListList()) {
			values.add(text.getValue());
		}
		assertEquals(Arrays.asList("Hallo", "Bye", "The expected date-format is 'yyyy.MM.dd HH:mm'", ""), values);
	}

	@Test
	public void reloadComponentReschedulesTheBackupAndReconfiguresLogging() throws Exception {
		// The reload request makes the service apply the stored quartz settings to the backup
		// trigger, here 30 minutes.
		int quartz = componentId("quartz", "configdb");
		set(quartz, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("intervalInMinutes", "30"));
		assertEquals(ConfigMsg.AckCode.ACK_OK, reload(quartz).getAckCode());
		assertEquals(30, backupIntervalInMinutes());

		int log4j = componentId("log4j.properties", "configdb");
		set(log4j, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("log4j.appender.AppenderConfigDB.file", "Logs/reloaded.log"));
		// After the reload, log output from this process goes to the newly named file.
		assertEquals(ConfigMsg.AckCode.ACK_OK, reload(log4j).getAckCode());
		Logger.getLogger(MainTest.class).info("logged after the reload");
		assertTrue(WorkDir.read("Logs/reloaded.log").contains("logged after the reload"));
	}

	@Test
	public void changedComponentWithReloadFlagGetsReloadRequestAtItsRegisteredPort() throws Exception {
		int quartz = componentId("quartz", "configdb");
		// With reload set, a change to this component makes the service send it a reload request
		// at the port that the registry names for it.
		WorkDir.update("update tbl_components set reload=1 where id=?", quartz);

		// the registry can't be read yet: the request is dropped, and the next change is sent
		StringWriter log = new StringWriter();
		// Captures the log of ReloadMessageSender so the test can wait until the dropped request
		// has been logged.
		Logger.getLogger(ReloadMessageSender.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		System.setProperty(PCMessageClient.REGISTRY_FILE, "no registry.properties");
		set(quartz, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("intervalInMinutes", "40"));
		// Waits at most 100 × 100 ms = 10 seconds for the message, so the registry is restored
		// only after the first request was handled.
		for (int i = 0; i < 100 && !log.toString().contains("Port for configdb isn't definded."); i++) {
			Thread.sleep(100);
		}
		System.setProperty(PCMessageClient.REGISTRY_FILE, "registry.properties");

		set(quartz, ConfigMsg.SetMode.SET_MODE_UPDATE, entry("intervalInMinutes", "45"));

		// The reload happens asynchronously, so the test polls for up to 10 seconds for the 45
		// minute interval.
		for (int i = 0; i < 100 && backupIntervalInMinutes() != 45; i++) {
			Thread.sleep(100);
		}
		assertEquals(45, backupIntervalInMinutes());
	}

	/**
	 * Runs Select in a separate JVM with this classpath, reads its output and error streams to the
	 * end, then returns the exit code, stdout and stderr.
	 */
	private static String[] select(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Select.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).start();
		String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		String err = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), out, err };
	}

	@Test
	public void selectPrintsAStoredValueWhileTheServiceRuns() throws Exception {
		addComponent("diag", "select_test");
		set(componentId("diag", "select_test"), ConfigMsg.SetMode.SET_MODE_UPDATE, entry("host", "pbx1"), entry("port", "4711"));

		// Select reads the value while the service holds the same database open, exiting with 0
		// and printing the value on one line.
		String[] found = select("diag", "select_test", "port");
		assertEquals("0", found[0]);
		assertEquals("4711\n", found[1]);

		// Two arguments are too few: exit code 1 and a usage message on stderr.
		String[] usage = select("diag", "select_test");
		assertEquals("1", usage[0]);
		assertTrue(usage[2].contains("This application expects 3 parameters"));

		// An unknown parameter gives exit code 1 and No result. on stderr.
		String[] none = select("diag", "select_test", "user");
		assertEquals("1", none[0]);
		assertTrue(none[2].contains("No result."));
	}

	@Test
	public void backupCopyHoldsWhatTheServiceCommitted() throws Exception {
		addComponent("diag", "backup_test");
		set(componentId("diag", "backup_test"), ConfigMsg.SetMode.SET_MODE_UPDATE, entry("marker", "committed"));

		// The copy is read as its own SQLite file, so the marker shows that the committed change
		// reached the database file before the copy was taken.
		WorkDir.runBackupJob();

		assertEquals("committed", WorkDir.queryIn("backup/configdata/" + WorkDir.newestBackup(),
				"select value from tbl_configurations where name=?", "marker"));
	}
}
