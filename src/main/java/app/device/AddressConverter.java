/*
 * Turns a device address into one numeric machine address. Each address is checked against a
 * per-type upper limit and then gets a per-type offset added. getMachineAddr resolves a model ID
 * to its series through DeviceSpec, and devToMachineAddr then picks the converter for that series
 * and for coil or register addressing. The coil converters ask RegisterUtils for a data format,
 * which decides whether a coil is addressed by word or by word and bit. Input that is out of range
 * throws a plain Exception.
 */
package app.device;

import android.util.Log;

public class AddressConverter {
	/**
	 * The coil address is checked against the type's limit, the offset is chosen, and then the
	 * address is formed. With data format 1 the coil address is used as is; with 2 or any other
	 * value it becomes coilAddr*16+bitIdx. Example: type 4, coil 10, bit 3 gives 163 + 24576 =
	 * 24739 under format 2, or 10 + 24576 = 24586 under format 1.
	 */
	public static long ahCoilToMachineAddr(final short addrType, final int coilAddr, final byte bitIdx) throws Exception {
		long machineAddr = 0;
		long offset = 0;

		Log.d("b", "ahCoilAddrToMachineAddr");

		if (coilAddr < 0)
			throw new Exception();

		// bitIdx must be 0 to 15 only for types 2 to 5. For the other types it is not checked, but
		// it is still added when the format is not 1.
		if (((addrType == 4) || (addrType == 5) || (addrType == 2) || (addrType == 3)) && ((bitIdx < 0) || (bitIdx > 15)))
			throw new Exception();

		switch (addrType) {
		case 1:
			if (coilAddr > 8191)
				throw new Exception();
			offset = 0;
			break;
		case 2:
			if (coilAddr > 65535)
				throw new Exception();
			offset = 268435456;
			break;
		case 3:
			if (coilAddr > 65535)
				throw new Exception();
			offset = 1375731712;
			break;
		case 4:
			if (coilAddr > 511)
				throw new Exception();
			offset = 24576;
			break;
		case 5:
			if (coilAddr > 511)
				throw new Exception();
			offset = 40960;
			break;
		case 6:
			if (coilAddr > 2047)
				throw new Exception();
			offset = 16384;
			break;
		case 9:
			if (coilAddr > 2047)
				throw new Exception();
			offset = 57344;
			break;
		case 10:
			if (coilAddr > 2047)
				throw new Exception();
			offset = 61440;
			break;
		case 11:
			if (coilAddr > 63)
				throw new Exception();
			offset = 64512;
			break;
		default:
			throw new Exception();
		}

		switch (RegisterUtils.getDataFormat(10402, addrType, (short)0)) {
		case 1:
			machineAddr = coilAddr;
			break;
		case 2:
			machineAddr = coilAddr * 16 + bitIdx;
			break;
		default:
			Log.e("b", "Undefined dataFormat");
			machineAddr = coilAddr * 16 + bitIdx;
			break;
		}

		machineAddr += offset;

		return machineAddr;
	}

	/**
	 * Registers take no bit index and no data format: the result is always regAddr plus the type's
	 * offset.
	 */
	public static long ahRegToMachineAddr(final short addrType,	final int regAddr) throws Exception {
		long machineAddr = 0;
		long offset = 0;

		Log.d("b", "ahRegAddrToMachineAddr");

		if (regAddr < 0)
			throw new Exception();

		switch (addrType) {
		case 2:
			if (regAddr > 65535)
				throw new Exception();
			// 65535 / 2 is 32767 in integer division, so type 2 registers from 32768 up get the
			// extra offset. For example, 40000 gives 536910912, while 100 stays 100.
			if (regAddr > (65535 / 2))
				offset = 536870912;
			else
				offset = 0;
			break;
		case 3:
			if (regAddr > 65535)
				throw new Exception();
			offset = 1644167168;
			break;
		case 4:
			if (regAddr > 511)
				throw new Exception();
			offset = 32768;
			break;
		case 5:
			if (regAddr > 511)
				throw new Exception();
			offset = 40960;
			break;
		case 7:
			if (regAddr > 2047)
				throw new Exception();
			offset = 49152;
			break;
		case 9:
			if (regAddr > 2047)
				throw new Exception();
			offset = 57344;
			break;
		case 10:
			if (regAddr > 2047)
				throw new Exception();
			offset = 61440;
			break;
		case 11:
			if (regAddr > 63)
				throw new Exception();
			offset = 64512;
			break;
		case 12:
			if (regAddr > 31)
				throw new Exception();
			offset = 65024;
			break;
		default:
			throw new Exception();
		}

		machineAddr = regAddr;

		machineAddr += offset;

		return machineAddr;
	}

	/**
	 * Follows the same steps as ahCoilToMachineAddr, but with different per-type limits and no
	 * type 3. bitIdx is checked only for types 2, 4 and 5.
	 */
	public static long asCoilToMachineAddr(final short addrType, final int coilAddr, final byte bitIdx) throws Exception {
		long machineAddr = 0;
		long offset = 0;

		Log.d("b", "ahCoilAddrToMachineAddr");

		if (coilAddr < 0)
			throw new Exception();

		if (((addrType == 4) || (addrType == 5) || (addrType == 2)) && ((bitIdx < 0) || (bitIdx > 15)))
			throw new Exception();

		switch (addrType) {
		case 1:
			if (coilAddr > 8191)
				throw new Exception();
			offset = 0;
			break;
		case 2:
			if (coilAddr > 29999)
				throw new Exception();
			offset = 268435456;
			break;
		case 4:
			if (coilAddr > 63)
				throw new Exception();
			offset = 24576;
			break;
		case 5:
			if (coilAddr > 63)
				throw new Exception();
			offset = 40960;
			break;
		case 6:
			if (coilAddr > 4095)
				throw new Exception();
			offset = 16384;
			break;
		case 9:
			if (coilAddr > 511)
				throw new Exception();
			offset = 57344;
			break;
		case 10:
			if (coilAddr > 511)
				throw new Exception();
			offset = 61440;
			break;
		case 11:
			if (coilAddr > 255)
				throw new Exception();
			offset = 64512;
			break;
		default:
			throw new Exception();
		}

		// The AS form reads the data format with model 23005, where the AH form uses 10402.
		// Expansion is otherwise the same.
		short dataFormat = RegisterUtils.getDataFormat(23005, addrType, (short)0);

		switch (dataFormat) {
		case 1:
			machineAddr = coilAddr;
			break;
		case 2:
			machineAddr = coilAddr * 16 + bitIdx;
			break;
		default:
			Log.e("b", "Undefined dataFormat");
			machineAddr = coilAddr * 16 + bitIdx;
			break;
		}

		machineAddr += offset;

		return machineAddr;
	}

	/**
	 * Type 2 registers up to 29999 get no offset, so register 500 maps to 500.
	 */
	public static long asRegToMachineAddr(short addrType, int regAddr)
			throws Exception {
		long machineAddr = 0;
		long offset = 0;

		Log.d("b", "ahRegAddrToMachineAddr");

		if (regAddr < 0)
			throw new Exception();

		switch (addrType) {
		case 2:
			if (regAddr > 29999)
				throw new Exception();
			offset = 0;
			break;
		case 7:
			if (regAddr > 2047)
				throw new Exception();
			offset = 49152;
			break;
		case 4:
			if (regAddr > 63)
				throw new Exception();
			offset = 32768;
			break;
		case 5:
			if (regAddr > 63)
				throw new Exception();
			offset = 40960;
			break;
		case 9:
			if (regAddr > 511)
				throw new Exception();
			offset = 57344;
			break;
		case 10:
			if (regAddr > 511)
				throw new Exception();
			offset = 61440;
			break;
		case 11:
			if (regAddr > 255)
				throw new Exception();
			offset = 64512;
			break;
		case 12:
			if (regAddr > 14)
				throw new Exception();
			offset = 65024;
			break;
		default:
			throw new Exception();
		}

		machineAddr = regAddr;

		machineAddr += offset;

		return machineAddr;
	}

	/**
	 * Series 1 and 2 dispatch on regType. Series 3 ignores regType and bitIdx, and series 4
	 * returns addr unchanged. Exceptions from the converters reach the caller.
	 */
	public static long devToMachineAddr(final short deviceSeries, final short addrType,
			final int addr, final byte bitIdx, final short regType) throws Exception {
		Log.d("b", "devAddrToMachineAddr");

		// regType 0 selects coil addressing, 1 selects register addressing
		switch (deviceSeries) {
		case 1:
			if (regType == 0)
				try {
					return ahCoilToMachineAddr(addrType, addr,
							bitIdx);
				} catch (Exception e) {
					throw e;
				}
			else if (regType == 1)
				try {
					return ahRegToMachineAddr(addrType, addr);
				} catch (Exception e) {
					throw e;
				}
			break;
		case 2:
			if (regType == 0)
				try {
					return asCoilToMachineAddr(addrType, addr,
							bitIdx);
				} catch (Exception e) {
					throw e;
				}
			else if (regType == 1)
				try {
					return asRegToMachineAddr(addrType, addr);
				} catch (Exception e) {
					throw e;
				}
			break;
		case 3:
			try {
				return dvpToMachineAddr(addrType, addr);
			} catch (Exception e) {
				throw e;
			}
		case 4:
			return addr;
		// An unknown series returns 0 without throwing.
		default:
			Log.e("b", "Unknown DeviceSeries");
			return 0;
		}

		// This is reached only for series 1 or 2 with a regType other than 0 or 1.
		Log.e("b", "Unknown regType");
		return 0;
	}

	/**
	 * Works in int rather than long. For types 1 and 2 the address space is split: low addresses
	 * get one offset, high ones get another, and the subtraction at the end rebases the high part.
	 */
	public static int dvpToMachineAddr(final short addrType, final int dvpAddr) throws Exception {
		int machineAddr = 0;
		int offset = 0;

		Log.d("b", "dvpAddrToMachineAddr");

		if (dvpAddr < 0)
			throw new Exception();

		switch (addrType) {
		case 1:
			if (dvpAddr > 4095)
				throw new Exception();
			// Example: address 100 gives 2148, and address 2000 gives 2000 + 45056 - 1536 = 45520,
			// so high addresses start at 45056.
			if (dvpAddr > 1535)
				offset = 45056;
			else
				offset = 2048;
			break;
		case 2:
			if (dvpAddr > 11999)
				throw new Exception();
			if (dvpAddr > 4095)
				offset = 36864;
			else
				offset = 4096;
			break;
		case 4:
			if (dvpAddr > 255)
				throw new Exception();
			offset = 1024;
			break;
		case 5:
			if (dvpAddr > 255)
				throw new Exception();
			offset = 1280;
			break;
		case 8:
			if (dvpAddr > 1023)
				throw new Exception();
			offset = 0;
			break;
		case 9:
			if (dvpAddr > 255)
				throw new Exception();
			offset = 1536;
			break;
		case 10:
			if (dvpAddr > 255)
				throw new Exception();
			offset = 3584;
			break;
		case 12:
			if (dvpAddr > 7)
				throw new Exception();
			// Types 12 and 13 reuse type-2 addresses by recursion, and the "- dvpAddr" here
			// cancels the later "+ dvpAddr". Entry 0 lands on type-2 register 1028 (5124). Entry n
			// from 1 to 7 lands on register 1182 + 2*(n-1), so n = 3 gives 5278 + 4 = 5282. Type
			// 13 does the same from 1029 and 1183, so each of its entries sits one above type
			// 12's.
			if (dvpAddr == 0)
				offset = dvpToMachineAddr((short) 2, 1028)
						- dvpAddr;
			else
				offset = (dvpAddr - 1) * 2
						+ dvpToMachineAddr((short) 2, 1182)
						- dvpAddr;
			break;
		case 13:
			if (dvpAddr > 7)
				throw new Exception();
			if (dvpAddr == 0)
				offset = dvpToMachineAddr((short) 2, 1029)
						- dvpAddr;
			else
				offset = (dvpAddr - 1) * 2
						+ dvpToMachineAddr((short) 2, 1183)
						- dvpAddr;
			break;
		default:
			throw new Exception();
		}

		machineAddr = dvpAddr;
		machineAddr += offset;

		// This runs after the offset is added. For type 2, address 5000 gives 5000 + 36864 - 4096
		// = 37768.
		if ((addrType == 1) && (dvpAddr > 1535))
			machineAddr -= 1536;
		else if ((addrType == 2) && (dvpAddr > 4095))
			machineAddr -= 4096;

		return machineAddr;
	}

	/**
	 * Any conversion error is logged and 0 is returned. 0 is also the result of coil 0 of type 1
	 * in series 1.
	 */
	public static final long getMachineAddr(final int modelId,
			final short addrType, final int address, final byte bitIdx,
			final short regType) {
		Log.d("b", "getMachineAddr");

		short deviceSeries = (new DeviceSpec(modelId, false)).series;

		try {
			Log.d("b", "try");

			return AddressConverter.devToMachineAddr(deviceSeries,
					addrType, address, bitIdx, regType);
		} catch (Exception excpt) {
			Log.e("b", "Exception: " + excpt.getMessage());
		}

		return 0;
	}
}
