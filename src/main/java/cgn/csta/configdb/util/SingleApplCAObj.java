package cgn.csta.configdb.util;

import java.util.Map;

/**
 * Carries the APPL and SUBAPPL pair chosen for a CA, with its CA name and port. The port and CA
 * port name are stored in a default AppObj, which getApp1AsDBMap exposes as database settings. A
 * value of -1 in either number marks the error state.
 */
public class SingleApplCAObj {

	/**
	 * Both start at 0, so a new object is not in the error state until setObjectToErrorState is
	 * called.
	 */
	private int appl = 0;
	private int subappl = 0;
	
	private String caName;
	
	/**
	 * Until they are set, the port reads as 0 and the CA port name as an empty string.
	 */
	private AppObj app1 = new AppObj();
	
	public int getAppl() {
		return this.appl;
	}
	
	public void setAppl(int appl) {
		this.appl = appl;
	}
		
	public int getSubappl() {
		return this.subappl;
	}
	
	public void setSubappl(int subappl) {
		this.subappl = subappl;
	}
	
	public int getPort() {
		return this.app1.getPort();
	}
	
	public void setPort(int port) {
		this.app1.setPort(port);
	}
	
	public String getCaName() {
		return this.caName;
	}
	
	public void setCaName(String caName) {
		this.caName = caName;
	}
	
	public String getCaPortName() {
		return this.app1.getAppName();
	}
	
	public void setCaPortName(String caPortName) {
		this.app1.setAppName(caPortName);
	}
	
	public void setObjectToErrorState() {
		this.appl = -1;
		this.subappl = -1;
	}
	
	public boolean isObjectInErrorState() {
		// Either value being -1 counts, so resetting only one through its setter leaves the object
		// in the error state.
		return (this.appl == -1 || this.subappl == -1);
	}
	
	public Map<String, String> getApp1AsDBMap() {
		return this.app1.getAppDBMap();
	}
}
