/*
 * Stand-in for the shared protocol library's cgn.csta.proto.jss.PCMessageClient, which can't be had
 * here. The process controller's registry of component ports is read from a file of name=port
 * lines, named by the system property pc.registry.file.
 */
package cgn.csta.proto.jss;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import cgn.csta.proto.exception.CommunicationException;

public class PCMessageClient {

	public static final String REGISTRY_FILE = "pc.registry.file";

	/**
	 * @return component name to port, a new modifiable map
	 */
	public Map<String, Integer> getRegisteredPorts() throws CommunicationException {
		String fileName = System.getProperty(REGISTRY_FILE);
		Properties registry = new Properties();
		try (Reader reader = new FileReader(String.valueOf(fileName))) {
			registry.load(reader);
		} catch (IOException ex) {
			throw new CommunicationException("Port registry " + fileName + " can't be read", ex);
		}
		Map<String, Integer> ports = new HashMap<String, Integer>();
		try {
			for (String name : registry.stringPropertyNames()) {
				ports.put(name, Integer.valueOf(registry.getProperty(name).trim()));
			}
		} catch (NumberFormatException ex) {
			throw new CommunicationException("Port registry " + fileName + " holds no port", ex);
		}
		return ports;
	}
}
