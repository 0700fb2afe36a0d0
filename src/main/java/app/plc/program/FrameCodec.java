/*
 * Encodes request frames for a PLC link and decodes numbers and error codes from replies.
 * buildFrame turns a function code and byte address into an absolute unit address through
 * addressOffset and writes an 8-byte header. It then copies the payload with each 2- or 4-byte
 * unit reversed. checksum yields the 16-bit two's complement of a byte sum over a frame tail, and
 * the encode and read helpers fix the byte order of fields. No state is kept between calls.
 */
package app.plc.program;

import android.util.Log;

import app.device.HexLog;

public class FrameCodec {
	
	public static class AccessCode {
		public final static byte[] acquire = {0x00, 0x00};
		public final static byte[] release = {0x00, 0x01};
	}
	
	public static final class AreaCode {
		public final static byte[] executionCode = {0x00, 0x00};
		public final static byte[] sourceCode = {0x00, 0x01};
		public final static byte[] confirm = {0x00, 0x02};
		public final static byte[] checksum = {0x00, 0x03};
		public final static byte[] executionChecksum = {0x00, 0x05};
		public final static byte[] positionPlanning = {0x05, 0x00};
	}
	
	/**
	 * The header is the big-endian absolute unit address (4 bytes), the unit count (2) and the
	 * 16-bit word count (2), followed by size payload bytes. Codes 1 and 2 use 2-byte units, 3
	 * uses 4-byte units and the rest use single bytes. data must hold at least address+size bytes,
	 * and size should be a multiple of the unit. Example: funcCode 3, address 8, size 8 gives unit
	 * 4, delta 2, count 2, word count 4 and header 00 00 FC 02 00 02 00 04.
	 */
	public byte[] buildFrame(int funcCode, int address, int size, byte[] data) {
		byte[] frame = new byte[8+size];
		
		int addressUnit = 1;
		if (funcCode == 1 || funcCode == 2)
			addressUnit = 2;
		else if (funcCode == 3)
			addressUnit = 4;
		int delta = address / addressUnit;
		int count = size / addressUnit;
		
		int wordCount = size / 2;
		byte[] absAddress = encodeIntBigEndian((addressOffset(funcCode, delta)));
        System.arraycopy(absAddress, 0, frame, 0, 4);
        System.arraycopy(encodeShort((short)count), 0, frame, 4, 2);
        System.arraycopy(encodeShort((short)wordCount), 0, frame, 6, 2);
        
		// data is the whole area, read from the byte address on; the byte order of each unit is swapped
		if (addressUnit == 4) {
			for (int i = 0; i < size; i += 4) {
				frame[8 + i + 0] = (byte)(data[address + i + 3] & 0xFF);
				frame[8 + i + 1] = (byte)(data[address + i + 2] & 0xFF);
				frame[8 + i + 2] = (byte)(data[address + i + 1] & 0xFF);
				frame[8 + i + 3] = (byte)(data[address + i + 0] & 0xFF); 
			}
		} else if (addressUnit == 2) {
			for (int i = 0; i < size; i += 2) {
				frame[8 + i + 0] = (byte)(data[address + i + 1] & 0xFF);
				frame[8 + i + 1] = (byte)(data[address + i + 0] & 0xFF); 
			}
		} else {
			System.arraycopy(data, address, frame, 8, size);
		}

        return frame;
	}

	/**
	 * Codes 0 and 1 start at 0, code 2 at 0xF000, code 3 at 0xFC00 and code 4 at 0x040000. Any
	 * other code has base -1, so address 5 yields 4.
	 */
	public final int addressOffset(int funcCode, int address) {
		int offset = -1;
        
        if (funcCode == 0 || funcCode == 1) {
        	offset = 0x000000;
        } else if (funcCode == 2) {
        	offset = 0xF000;
        } else if (funcCode == 3) {
        	offset = 0xFC00;
        } else if (funcCode == 4) {
        	offset = 0x040000;
        }
        
        return offset + address;
	}
	
	/**
	 * Adds the unsigned bytes from start to the end, keeps the low 16 bits, negates them and
	 * encodes the result high byte first. Bytes 01 02 sum to 3, and -3 becomes FF FD.
	 */
	public byte[] checksum(byte[] frame, int start) {
		int sum = 0;
		for (int i = start; i < frame.length; i++)
			sum += frame[i] & 0xFF;
		
		sum = ~(sum & 0xFFFF)+1;
		return encodeShort((short)sum);
	}
	
	/**
	 * High byte first, so 0x1234 gives 12 34. A negative value is taken in its unsigned 16-bit
	 * form first.
	 */
	public byte[] encodeShort(short value) {
		byte[] buffer = new byte[2];
		int unsignedValue = value & 0xFFFF;
		buffer[0] = (byte)(unsignedValue/256);
		buffer[1] = (byte)(unsignedValue%256);
        return buffer;
    }

	/**
	 * Writes the most significant byte into buffer[3] and the least into buffer[0], so 0x01020304
	 * gives 04 03 02 01.
	 */
	public byte[] encodeInt(int value) {
		byte[] buffer = new byte[4];
        for(int i = 0; i < 4; i++) {
        	buffer[3-i] = (byte)(value / Math.pow(0x100, 3-i));
        	value = (int)(value % Math.pow(0x100, 3-i));
        }
        return buffer;
    }
	
	/**
	 * Same arithmetic as encodeInt, but the most significant byte goes first: 0xFC02 gives 00 00
	 * FC 02.
	 */
	public byte[] encodeIntBigEndian(int value) {
		byte[] buffer = new byte[4];
        for(int i = 0; i < 4; i++) {
        	buffer[i] = (byte)(value / Math.pow(0x100, 3-i));
        	value = (int)(value % Math.pow(0x100, 3-i));
        }
        return buffer;
    }
	
	/**
	 * Reads length bytes with the last one least significant and keeps only the low 16 bits, so FF
	 * FE comes back as -2.
	 */
	public short readShort(byte[] data, int index, int length) {
		short value = 0;
		for (int i = 0; i < length; i++) {
			value += (short)(Math.pow(0x100, i) * (data[index + length - 1 - i] & 0xFF));
		}

		return value;
	}
	
	/**
	 * With bigEndian the last byte is least significant, otherwise the first is: bytes 12 34 read
	 * as 0x1234 or 0x3412.
	 */
	public int readUnsigned(byte[] array, int start, int length, boolean bigEndian) {
		int value = 0;
		if (bigEndian) {
			for (int i = 0; i < length; i++) {
				value += (int)(Math.pow(0x100, i) * (array[start + length - 1 - i] & 0xFF));
			}
		} else {
			for (int i = 0; i < length; i++) {
				value += (int)(Math.pow(0x100, i) * (array[start + i] & 0xFF));
			}
		}
		return value;
	}
	
	/**
	 * Codes 256, 530, 531 and 548 map to FF FF, code 3 maps to 00 03, and every other value maps
	 * to 00 00.
	 */
	public byte[] statusBytes(int status) {
		byte[] bytes = new byte[2];
		if (status == 3) {
			bytes[1] = 0x3;
		} else if (status == 256 || status == 548 || status == 530 || status == 531) {
			bytes[0] = (byte)0xFF;
			bytes[1] = (byte)0xFF;
		}
		
		return bytes;
	}

	/**
	 * Takes the two bytes at offset 3 from a reply of five or more bytes and at offset 1 from a
	 * reply of three or four. Anything shorter returns 00 00. The reply is logged in hex first.
	 */
	public byte[] parseExceptionResponse(byte[] response) {
		HexLog.log("Exception Response "+HexLog.toHex(response));
		byte[] error = new byte[2];
		if (response.length >= 5) {
			System.arraycopy(response, 3, error, 0, 2);
		} else if (response.length >= 3) {
			System.arraycopy(response, 1, error, 0, 2);
		}
		return error;
	}

	/**
	 * Logs each byte as a signed decimal, so 0xFF appears as -1.
	 */
	public void logBytes(byte[] bytes) {
		for (int v=0; v<bytes.length; ++v) {
			Log.d("Printing", "receivedMessage[" + v + "]: " + bytes[v]);
		}
	}
}
