/*
 * One raw PLC parameter record and its byte length, copied from a file.
 */
package app.plc.program;

public class PlcParameter {
	public int length;
    public byte[] data;

}
