/*
 * Parses a whole program file image in its constructor, walking one position through fixed
 * sections in order. The sections are a 32-byte header, the user-program block, PLC parameters,
 * I/O modules, three link blocks, five device areas and position planning. Every section after the
 * header starts with a 2-byte big-endian tag checked by matchesTag; on a mismatch it is logged and
 * skipped without moving the position. Results land in the inherited ProgramData fields, and
 * readArea and readLink return both the parsed object and the next position. Truncated input makes
 * the array copies throw.
 */
package app.plc.program;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramReader extends ProgramData {
	
	
	/**
	 * Every step assumes the previous one left current_position at the next field, so sections
	 * must appear in the order read below.
	 */
	public ProgramReader (byte data[])
	{
		// Read Program Header	
				int current_position = 0;
				{
					Log.d("d", "Read Header position : " + String.valueOf(current_position));
					// The version is big-endian, then come a little-endian time, 10 name bytes, a
					// little-endian model, a second time, power and 8 project bytes: 32 bytes in
					// all.
					this.version = readShort(data,current_position, true);
					current_position += 2;
					
					int time = readInt(data,current_position, false);
					current_position += 4;
					
					char name[] = new char[10];
					for(int i=current_position; i < current_position+10; i++)
						name[i-current_position] = (char)(data[i] & 0xFF);
					@SuppressWarnings("unused")
					String strName = Arrays.toString(name);
					current_position += 10;
					
					this.model = readShort(data,current_position, false);
					current_position += 2;
					
					time = readInt(data,current_position, false);
					current_position += 4;
					
					short power = readShort(data,current_position, false);
					current_position += 2;
					
					byte[] userProject = new byte[8];
					System.arraycopy(data, current_position, userProject, 0, 8);
					current_position += 8;
				}
				
				// Read User Program
				{
					Log.d("d", "Read User Program position : " + String.valueOf(current_position));
					// Tag 1 is followed by four flag bytes and 16-byte password and id slots. Both
					// slots are always skipped whether or not they are decoded. Checksum, length
					// and bytes then follow for source code and again for execution code.
					if (false == matchesTag(data, current_position, 1)) {
						Log.e("d", "User Program Error");
					} else {
						current_position += 2;
						this.hasPassword = (data[current_position] != 0);
						current_position += 1;
						this.passwordMode = data[current_position];
						current_position += 1;
						this.idEnabled = (data[current_position] != 0);
						current_position += 1;
						this.flags = data[current_position];
						current_position += 1;

						if (this.hasPassword) {
							byte[] tempBytes = new byte[16];
							System.arraycopy(data, current_position, tempBytes, 0, 16);
							char[] tempChars = new char[16];
							for (int i=0; i<16; ++i)
								tempChars[i] = (char)tempBytes[i];
							// Chars come from sign-extended bytes here, so byte 0xFC at index 3
							// becomes 0xFFFC and decodes to 7.
							this.password = decodeChars(tempChars);
						} 
						else
							this.password = null;
						current_position += 16;
						
						// The id slot is decoded only when passwordMode is 1 or 16, and its bytes
						// are masked to 0..255 first.
						if (isPasswordProtected()) {
							byte[] tempBytes = new byte[16];
							System.arraycopy(data, current_position, tempBytes, 0, 16);
							char[] tempChars = new char[16];
							for (int i=0; i<16; ++i)
								tempChars[i] = (char)(tempBytes[i] & 0xFF);
							this.plcId = decodeChars(tempChars);
						} else
							this.plcId = null;
						current_position += 16;

						short uCheck = readShort(data,current_position, true);
						current_position += 2;

						this.sourceLength = readInt(data,current_position, true);
						current_position += 4;
						// An empty source section is announced by a local broadcast through the
						// AppSettings context, and parsing continues with an empty array.
						if(this.sourceLength ==0)
						{
							Intent intent = new Intent();
							intent.setAction("noSourceCodeInFile");
							LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(intent);
						}
						
						this.sourceCode = new byte[sourceLength];
						System.arraycopy(data, current_position, this.sourceCode, 0,sourceLength);
						current_position += sourceLength;

						short sCheck = readShort(data,current_position, true);
						current_position += 2;

						this.executionLength = readInt(data,current_position, true);
						current_position += 4;
						// An execution section of 64 bytes or fewer is reported the same way, and
						// the decode loop below then runs zero times.
						if(this.executionLength <=64)
						{
							Intent intent = new Intent();
							intent.setAction("noExecutionCodeInFile");
							LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(intent);
						}
						
						this.executionCode = new byte[this.executionLength];
						System.arraycopy(data, current_position, this.executionCode, 0,this.executionLength);
						current_position += this.executionLength;
						
						// decode the bytes after the first 64
						for (int i=0; i<this.executionLength-64; ++i) {
							// The first 64 bytes stay as stored. Byte b at offset 64+i becomes
							// (byte)(i - b), because ~(x - 1) equals -x: i = 0 with stored -5
							// gives 5.
							this.executionCode[64+i] = (byte)~(this.executionCode[64+i]-i-1);
						}
					}
				}
				
				
				// Read PLC Parameter
				{
					Log.d("d", "Read PLC Parameter position : " + String.valueOf(current_position));
					if (false == matchesTag(data, current_position, 12)) {
						Log.e("d", "PLC Parameter Error");
					} else {
						current_position += 2;
						this.plcParamSize = readInt(data,current_position, true);
						current_position += 4;
						ArrayList<PlcParameter> plcParams = new ArrayList<PlcParameter>();
						int length;
						// the size is a total in bytes, not a count
						for (int consumed=0 ; consumed<this.plcParamSize; consumed += length) {
							int dataLength = 0;
							PlcParameter plcParam = null;
							int oldPos = current_position;
							int temp = current_position + 4;
							// Each record holds a 16-bit count at offset 4 and is 8 bytes plus two
							// per counted item, so a count of 3 makes a 14-byte record.
							dataLength = readShort(data, temp, true);
							plcParam = new PlcParameter();
							length = 2 + 2 + 4 + (dataLength * 2);
							byte[] tempBytes = new byte[length];
							System.arraycopy(data, current_position, tempBytes, 0, length);
							plcParam.data = tempBytes;
							plcParam.length = length;
							plcParams.add(plcParam);
							current_position = oldPos + plcParam.length;
						}

						this.plcParameters = plcParams;
					}
				}
				
				// Read IO Module
				{
					Log.d("d", "Read IO Module position : " + String.valueOf(current_position));
					if (false == matchesTag(data, current_position, 13)) {
						Log.e("d", "IO Module Error");
					} else {
						current_position += 2;
						this.ioModuleSize = readInt(data,current_position, true);
						current_position += 4;
						ArrayList<IoModuleData> modules = new ArrayList<IoModuleData>();
						int length;
						// the size is a total in bytes, not a count
						for (int consumed=0; consumed<this.ioModuleSize; consumed += length) {
							// A record's first 16 bits give its size without the 4-byte prefix, so
							// a value of 12 copies 16 bytes.
							length = readShort(data, current_position, true) + 4;
							IoModuleData module = new IoModuleData();
							byte[] tempBytes = new byte[length];
							System.arraycopy(data, current_position, tempBytes, 0, length);
							module.data = tempBytes;
							module.length = length;
							modules.add(module);
							current_position += length;
						}
						
						// move the modules of model 2 to the end of the list
						ArrayList<IoModuleData> results = new ArrayList<IoModuleData>();
						// Removing leaves i in place so the next element is examined, and both
						// groups keep their order. Models 1, 2, 1, 2 for A, B, C, D end as A, C,
						// B, D. The model is the big-endian short at offset 2 of each record.
						for (int i=0; i<modules.size();) {
							int moduleModel = readShort(modules.get(i).data, 2, true);
							if (moduleModel == 2) {
								results.add(modules.remove(i));
							} else {
								++i;
							}
						}
						
						modules.addAll(results);
						this.ioModules = modules;
					}
				}
				
				// Read PLC iLink
				Log.d("d", "Read PLC iLink position : " + String.valueOf(current_position));
				{
					Log.d("d", "readPLCiLinkSettings");
					// Link blocks are tagged 7, 8 and 9 in that order. A missing block keeps the
					// default empty LinkSettings, and the next tag is checked at the same
					// position.
					if (matchesTag(data, current_position, 7)) {
						int temp = current_position;
						Log.d("d", "Read PLC iLink Com1 position : " + String.valueOf(temp));
						List<Object> values = readLink(data, temp); 
						current_position = (Integer)values.get(1);
						this.iLinkCom1 = (LinkSettings)values.get(0);
					} else {
						Log.e("d", "i Link COM 1 Error");
					}
					
					if (matchesTag(data, current_position, 8)) {
						int temp = current_position;
						Log.d("d", "Read PLC iLink Com2 position : " + String.valueOf(temp));
						List<Object> values = readLink(data, temp); 
						current_position = (Integer)values.get(1);
						this.iLinkCom2 = (LinkSettings)values.get(0);
					} else {
						Log.e("d", "i Link COM 2 Error");
					}
					
					if (matchesTag(data, current_position, 9)) {
						int temp = current_position;
						Log.d("d", "Read PLC iLink Ethernet position : " + String.valueOf(temp));
						List<Object> values = readLink(data, temp); 
						current_position = (Integer)values.get(1);
						this.iLinkEthernet = (LinkSettings)values.get(0);
					} else {
						Log.e("d", "i Link Ethernet Error");
					}
				}
				
				// Read Devices
				Log.d("d", "Read Devices position : " + String.valueOf(current_position));
				{
					int deviceCheckCode;
					
					// Read M
					Log.d("d", "Read Device M position : " + String.valueOf(current_position));
					// a failed area check stops reading and its result is used as the position
					do {
						// Tags 14 to 18 mark the M, D, C, HC and FR areas in that order. The
						// do-while(false) lets break skip the remaining areas.
						if (matchesTag(data, current_position, 14)) {
							int temp = current_position;
							List<Object> values = readArea(data, temp); 
							this.mDevice = (DeviceArea)values.get(0);
							// valid is set as soon as the tag matches, before checkArea runs.
							this.mDevice.valid = true;
							current_position = (Integer)values.get(1);
							// checkArea returns 0 for a good area, 1 for a wrong length and 2 for
							// a checksum mismatch.
							deviceCheckCode = checkArea(mDevice, 0);
							if (deviceCheckCode != 0) {
								current_position = deviceCheckCode;
								break;
							}
						} else {
							Log.e("d", "M Device Area Error");
						}
						
						// Read D
						if (matchesTag(data, current_position, 15)) {
							Log.d("d", "Read Device D position : " + String.valueOf(current_position));
							int temp = current_position;
							List<Object> values = readArea(data, temp); 
							this.dDevice = (DeviceArea)values.get(0);
							this.dDevice.valid = true;
							current_position = (Integer)values.get(1);
							deviceCheckCode = checkArea(dDevice, 1);
							if (deviceCheckCode != 0) {
								current_position = deviceCheckCode;
								break;
							}
						} else {
							Log.e("d", "D Device Area Error");
						}
						
						// Read C
						if (matchesTag(data, current_position, 16)) {
							Log.d("d", "Read Device C position : " + String.valueOf(current_position));
							int temp = current_position;
							List<Object> values = readArea(data, temp); 
							this.cDevice = (DeviceArea)values.get(0);
							this.cDevice.valid = true;
							current_position = (Integer)values.get(1);
							deviceCheckCode = checkArea(cDevice, 2);
							if (deviceCheckCode != 0) {
								current_position = deviceCheckCode;
								break;
							}
						} else {
							Log.e("d", "C Device Area Error");
						}
						
						// Read HC
						if (matchesTag(data, current_position, 17)) {
							Log.d("d", "Read Device HC position : " + String.valueOf(current_position));
							int temp = current_position;
							List<Object> values = readArea(data, temp); 
							this.hcDevice = (DeviceArea)values.get(0);
							this.hcDevice.valid = true;
							current_position = (Integer)values.get(1);
							deviceCheckCode = checkArea(hcDevice, 3);
							if (deviceCheckCode != 0) {
								current_position = deviceCheckCode;
								break;
							}
						} else {
							Log.e("d", "HC Device Area Error");
						}
						
						// Read FR
						if (matchesTag(data, current_position, 18)) {
							Log.d("d", "Read Device FR position : " + String.valueOf(current_position));
							int temp = current_position;
							List<Object> values = readArea(data, temp); 
							this.frDevice = (DeviceArea)values.get(0);
							this.frDevice.valid = true;
							current_position = (Integer)values.get(1);
							deviceCheckCode = checkArea(frDevice, 4);
							if (deviceCheckCode != 0) {
								current_position = deviceCheckCode;
								break;
							}
						} else {
							Log.e("d", "FR Device Area Error");
						}
					} while (false);
				}
				
				// Read Position Planning
				Log.d("d", "Read Position Planning position : " + String.valueOf(current_position));
				if (matchesTag(data, current_position, 19)) {
					current_position += 2;
					// The block length is the int 4 bytes past the tag plus 8, so the 8 bytes
					// after the tag are also kept in planningData: a stored 100 copies 108 bytes.
					int length = readInt(data, current_position + 4, true) + 8;
					this.planningLength = length;
					byte[] tempBytes = new byte[length];
					System.arraycopy(data, current_position, tempBytes, 0, length);
					this.planningData = tempBytes;
					current_position += length;
				} else {
					Log.e("d", "Position Planning Error");
				}
				
				Log.d("d", "File is read, end position : " + String.valueOf(current_position));

			
	}
	
	/**
	 * After the 2-byte tag come a 16-bit checksum, a 32-bit length and the area bytes, all
	 * big-endian. Returns the area and the position just past it, so an area of length n spans 8 +
	 * n bytes.
	 */
	public final List<Object> readArea(byte[] data, int start) {
		int temp = start + 2;
	    DeviceArea area = new DeviceArea();
	    area.checksum = readShort(data, temp, true);
	    temp += 2;
	    
	    int length = readInt(data, temp, true);
	    area.length = length;
	    temp += 4;
	    
	    byte[] bytes = new byte[length];
	    System.arraycopy(data, temp, bytes, 0, length);
	    area.data = bytes;
	    temp += length;
	    return Arrays.asList(new Object[]{area, temp});
	}

	/**
	 * Same layout as readArea, except the 16-bit field after the tag is read past without being
	 * kept. Returns the settings and the next position.
	 */
	public final List<Object> readLink(byte[] data, int start) {
	    int temp = start + 2;
	    LinkSettings link = new LinkSettings();
	    readShort(data, temp, true);
	    temp += 2;
	    
	    int length = readInt(data, temp, true);
	    temp += 4;
	    link.length = length;
	    
	    byte[] bytes = new byte[length];
	    System.arraycopy(data, temp, bytes, 0, length);
	    link.data = bytes;
	    temp += length;
	    return Arrays.asList(new Object[]{link, temp});
	}
	
	/**
	 * Expected lengths are 1024 for types 0, 2 and 3, 60000 for type 1 and 131072 for type 4; any
	 * other type skips the length test. The stored checksum must equal the negated unsigned byte
	 * sum cut to 16 bits, so a sum of 0x0102 needs 0xFEFE.
	 */
	public final int checkArea(DeviceArea area, int type) {
	    boolean matchFailed = false;
	    switch (type) {
	        case 0:
	            matchFailed = (area.length != 1024);
	            break;
	        case 1:
	            matchFailed = (area.length != 60000);
	            break;
	        case 2:
	            matchFailed = (area.length != 1024);
	            break;
	        case 3:
	            matchFailed = (area.length != 1024);
	            break;
	        case 4:
	            matchFailed = (area.length != 131072);
	            break;
	    }
	    
	    if (matchFailed) {
	        return 1;
	    }
	
	    byte[] data = area.data;
	    short checksum = area.checksum;
	    int sum = 0;
	    // Adding value & 0xFF for negative bytes makes every byte count as 0..255.
	    for (int value : data) {
	        if (value < 0) {
	            sum += value & 0xFF;
	        } else
	            sum += value;
	    }
	    
	    if (checksum != (short)(~(sum) + 1)) {
	        return 2;
	    }
	
	    return 0;
	}
	
	/**
	 * Built from two 16-bit reads, each masked to unsigned before combining. Big-endian puts the
	 * first word high, so 00 01 00 02 gives 0x00010002. Little-endian puts the second word high
	 * and reads each word low byte first, so 02 00 01 00 gives the same value.
	 */
	static public int readInt(byte[] data, int start, boolean bigEndian) {
		int[] temp = new int[2];
		for (int i = 0; i < 2; i++) {
			temp[i] = readShort(data, start + i * 2, bigEndian);
		}
		
		if (bigEndian) {
			temp[0] &= 0xFFFF;
			temp[1] &= 0xFFFF;
			return temp[0]*0x10000 + temp[1]; 
		} else {
			temp[0] &= 0xFFFF;
			temp[1] &= 0xFFFF;
			return temp[1]*0x10000 + temp[0]; 
		}
	}
	
	/**
	 * Returns a signed short, so stored values 0x8000 and above come back negative unless the
	 * caller masks them.
	 */
	static public short readShort(byte[] data, int start, boolean bigEndian) {
		if (bigEndian) {
			return (short)((data[start] & 0xFF)*0x100 + (data[start+1] & 0xFF));
		} else {
			return (short)((data[start+1] & 0xFF)*0x100 + (data[start] & 0xFF));
		}
	}
	
	/**
	 * Maps each char c at index i to (char)(i - c), since ~(c - i - 1) equals i - c. Results wrap
	 * within 16 bits.
	 */
	public final char[] decodeChars(char[] chars) {
		char[] newChars = new char[chars.length];
		for (int i = 0; i < chars.length; i ++) {
			newChars[i] = (char)~(chars[i] - i - 1);
		}
		return newChars;
	}
	
	/**
	 * The tag is compared as a signed big-endian short, which is exact for the tags 1 to 19 passed
	 * in this class.
	 */
	public final boolean matchesTag(byte data[], int current_position,int tag) {
		if (readShort(data,current_position, true)== tag)
			return true;
		
		return false;
	}
	
}
