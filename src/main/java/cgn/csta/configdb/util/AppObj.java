/*
 * Holds one application's database settings as a string map keyed by fixed names ending in _1. The
 * port and app name live in the same map as strings, and their accessors convert to and from it.
 */
package cgn.csta.configdb.util;

import java.util.HashMap;
import java.util.Map;

public class AppObj {

	// preparing a default
	private Map<String, String> appDBMap = new HashMap<String, String>();

	/**
	 * The defaults are an empty app name and port "0"; the other keys take the same fixed values
	 * as the port constructor.
	 */
	AppObj() {
		appDBMap.put("APP_NAME_1", "");
		appDBMap.put("GLOBAL_TRIGGER_1", "0");
		appDBMap.put("PRIV_DATA_VERSION_1", "410");
		appDBMap.put("REVERSE_FILTER_1", "0");
		appDBMap.put("TCP_PORT_1", "0");
		appDBMap.put("TCP_PORT_TYPE_1", "2");
		appDBMap.put("USE_EXTERNAL_DNIS_1", "0");
	}

	AppObj(int port, String appName) {
		appDBMap.put("APP_NAME_1", appName);
		appDBMap.put("GLOBAL_TRIGGER_1", "0");
		appDBMap.put("PRIV_DATA_VERSION_1", "410");
		appDBMap.put("REVERSE_FILTER_1", "0");
		appDBMap.put("TCP_PORT_1", String.valueOf(port));
		appDBMap.put("TCP_PORT_TYPE_1", "2");
		appDBMap.put("USE_EXTERNAL_DNIS_1", "0");
	}

	public Map<String, String> getAppDBMap() {
		// The live map is returned, so changes made through it show up in getPort and getAppName.
		return this.appDBMap;
	}

	public int getPort() {
		try {
			// A non-numeric port gives 0. So does a removed key, because parseInt(null) also
			// throws NumberFormatException.
			return Integer.parseInt(this.appDBMap.get("TCP_PORT_1"));
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	public void setPort(int port) {
		this.appDBMap.put("TCP_PORT_1", String.valueOf(port));
	}
	
	public String getAppName() {
		return this.appDBMap.get("APP_NAME_1");
	}

	public void setAppName(String appName) {
		this.appDBMap.put("APP_NAME_1", appName);
	}
}
