/*
 * Holds the decoded contents of a PLC program file: header values, password and id data, code
 * sections, parameter and module records, link settings, five device areas and planning data.
 * Lists and area objects start empty, so a partly read file leaves them non-null.
 */
package app.plc.program;

import java.util.ArrayList;

public class ProgramData {
		
	public short version;
	public int model;
	public byte passwordMode;
	public boolean hasPassword;
	public boolean idEnabled;
	public short flags;
	public int sourceLength;
	public byte[] sourceCode;
	public char[] password;
	public char[] plcId;
	public int executionLength;
	public byte[] executionCode;
	public ArrayList<PlcParameter> plcParameters = new ArrayList<PlcParameter>();
	public int plcParamSize;
	public ArrayList<IoModuleData> ioModules = new ArrayList<IoModuleData>();
	public int ioModuleSize;
	public LinkSettings iLinkCom1 = new LinkSettings();
	public LinkSettings iLinkCom2 = new LinkSettings();
	public LinkSettings iLinkEthernet = new LinkSettings();
	public DeviceArea mDevice = new DeviceArea();
	public DeviceArea dDevice = new DeviceArea();
	public DeviceArea cDevice = new DeviceArea();
	public DeviceArea hcDevice = new DeviceArea();
	public DeviceArea frDevice = new DeviceArea();
	public byte[] planningData;
	public int planningLength;
	
	/**
	 * Reads the mode byte as unsigned. Only 1 and 16 count, so 0x10 is protected and 0x11 is not.
	 */
	public boolean isPasswordProtected() {
		int value = (this.passwordMode & 0xFF);
		return (value == 1) || (value == 16);
	}

	public class IoModuleData {
		public int length;
	    public byte[] data;
	}

	public class LinkSettings {
	    public int length;
	    public byte[] data;
	}
	
}
