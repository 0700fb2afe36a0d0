/*
 * Raw bytes, length, stored checksum and read flag of one device area.
 */
package app.plc.program;

public class DeviceArea {
	public int length;
    public short checksum;
    public byte[] data;
    public boolean valid = false;
}
