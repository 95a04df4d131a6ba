package cgn.csta.configdb.util;

import java.io.File;

import org.apache.log4j.Logger;

public class V6Marker {
	private static Logger log = Logger.getLogger(V6Marker.class);
	
    /**
     * Return true if the marker file /etc/V6marker.conf exists.
     *
     * @return true if file exists.
     */
    public static boolean isV6() {
        // Resolves to "/etc/V6marker.conf" on Unix; only the file's existence is checked, never
        // its contents.
        File file  = new File(File.separator+"etc"+File.separator+"V6marker.conf");
        if (file.exists()) {
            return true;
        }
        else {
            return false;
        }
    }
}
