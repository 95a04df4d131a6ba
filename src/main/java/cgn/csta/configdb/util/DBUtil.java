/*
 * Constants for the CloudLink profile template and profile name, preferred port 8290, and CA and
 * CA port names.
 */
package cgn.csta.configdb.util;

public class DBUtil {

	public static final String CLOUDLINK_PROFILE_TEMPLATE_NAME = "profile_cloudlink";
	public static final String CLOUDLINK_PROFILE_NAME = "CloudLink";
	public static final int CLOUDLINK_preferredPortNumber = 8290;
	public static final String CLOUDLINK_CANAME = "CloudLink_CSTAProxy";
	public static final String CLOUDLINK_CAPORTNAME = "CloudLink_CSTAProxy";

}
