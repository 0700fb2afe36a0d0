/*
 * Builds Modbus request frames one step at a time and decodes each reply, driven by the sub-action
 * code stored on a CommandPackage. Each call to getNextCommand first checks the reply to the
 * previous request against the message that was sent. It then stores that reply in the shared
 * buffer and runs the case for the package's current sub action. That case parses the buffer,
 * writes the next request bytes into a 1024-entry array and records which sub action comes next.
 * Finished results go back to the requester as an Android Message through the package's messenger,
 * so calls for one package must alternate with the replies they produce.
 */
package app.core;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.command.CommandPackage;
import app.command.CommandQueue;
import app.command.ConnectionManager;
import app.command.ReceivedMessage;
import app.device.AddressConverter;
import app.device.AppState;
import app.device.DataConverter;
import app.device.DeviceSpec;
import app.device.ProtocolMessages;
import app.device.RegisterUtils;
import app.model.RegisterValue;
import app.settings.AppSettings;
import common.util.TextUtil;

import java.util.ArrayList;

/**
 * Fills in BaseProtocol's getNextCommand plus two helpers that pack fixed-layout read requests;
 * one instance keeps a single reply buffer that every call overwrites before any case reads it.
 */
public class ModbusCommandBuilder extends BaseProtocol {
    public final String logTag = ModbusCommandBuilder.class.getSimpleName();
    /**
     * Holds the latest reply so the sub-action cases can read words and bytes from it by position;
     * it is replaced on each call, so data from an earlier reply is never available.
     */
    public ReceivedMessage buffer;

    public ModbusCommandBuilder() {
        this.buffer = new ReceivedMessage();
    }

    /**
     * Returns either [status, detail] when the reply check fails, or [status, write message,
     * commandPackage] otherwise, so callers must look at the list size or the first element before
     * using the rest. A null recvHexCode skips the check, which is how the first request of a
     * package is built.
     */
    @Override
    public ArrayList<Object> getNextCommand(short[] recvHexCode, CommandPackage commandPackage) {
        Log.d(this.logTag, "getNextCommandHexCode");
        // Request bytes are written here from index 6 or 7 on; entries never written stay 0, and i
        // is later passed as the frame length.
        short[] hexCode = new short[1024];
        ArrayList<Object> result = new ArrayList();
        short deviceType = ConnectionManager.getInstance().deviceType;
        if (recvHexCode != null) {
            Log.d(this.logTag, "recvHexCode != null");
            Log.d(this.logTag, "exceptionOrNot");
            ArrayList exceptionInfo = new ArrayList();
            short currentDeviceType = ConnectionManager.getInstance().deviceType;
            short[] sendMessage = commandPackage.getSendMessage();
            // Device type 22 checks the echoed leading bytes, then the function code at index 7;
            // the outcomes are 4 (leading bytes differ), 5 (exception reply), 6 (other function
            // code) or 1 (no error).
            if (currentDeviceType == 22) {
                // Both leading reply bytes must match the sent ones; otherwise the four values are
                // returned together so the caller can see the reply pair and the sent pair side by
                // side.
                if ((recvHexCode[0] != sendMessage[0]) || (recvHexCode[1] != sendMessage[1])) {
                    Log.d(this.logTag, "recvHexCode[0] != sendMessage[0]|| recvHexCode[1] != sendMessage[1]");
                    exceptionInfo.add(Short.valueOf((short) 4));
                    exceptionInfo.add(new short[]{recvHexCode[0], recvHexCode[1], sendMessage[0], sendMessage[1]});
                } else if (recvHexCode[(6 + 1)] != sendMessage[(6 + 1)]) {
                    Log.d(this.logTag, "recvHexCode[6+1] != commandPack.getSendMessage()[6+1]");
                    // Only the high nibble of the reply function code is tested: 0x83 masks to
                    // 0x80 (128) and 0xE1 masks to 0xE0 (224), both giving status 5 with the
                    // function byte and the byte after it.
                    if ((recvHexCode[7] & 0xF0) == 128 || (recvHexCode[7] & 0xF0) == 224) {
                        Log.d(this.logTag, "(recvHexCode[7] & 0xF0) == 0x80");
                        exceptionInfo.add(Short.valueOf((short) 5));
                        exceptionInfo.add(new short[]{recvHexCode[7], recvHexCode[(7 + 1)]});
                    } else {
                        Log.d(this.logTag, "(recvHexCode[7] & 0xF0) != 0x80");
                        exceptionInfo.add(Short.valueOf((short) 6));
                        Log.e(this.logTag, "Function Code Error");
                        exceptionInfo.add(new short[]{recvHexCode[7], recvHexCode[(7 + 1)]});
                    }
                } else {
                    Log.d(this.logTag, "No Exception");
                    exceptionInfo.add(Short.valueOf((short) 1));
                }
            } else if ((currentDeviceType == 33) || (!AppSettings.getInstance().isLeMode())) {
                if ((recvHexCode[3] != sendMessage[3]) || (recvHexCode[4] != sendMessage[4])) {
                    Log.e(this.logTag, "Communication Error");
                    // A mismatch counts as an exception reply (status 5) only when byte 3 is 128
                    // or the character 'E' (0x45); any other mismatch gives status 6, both with
                    // bytes 3 and 4.
                    if ((recvHexCode[3] == 128) || (recvHexCode[3] == 'E')) {
                        Log.e(this.logTag, "Function Exception");
                        exceptionInfo.add(Short.valueOf((short) 5));
                        exceptionInfo.add(new short[]{recvHexCode[3], recvHexCode[(3 + 1)]});
                    } else {
                        Log.d(this.logTag, "recvHexCode[3] != 0x38 || recvHexCode[3] != 0x45");
                        exceptionInfo.add(Short.valueOf((short) 6));
                        exceptionInfo.add(new short[]{recvHexCode[3], recvHexCode[(3 + 1)]});
                    }
                } else {
                    Log.d(this.logTag, "No Exception");
                    exceptionInfo.add(Short.valueOf((short) 1));
                }
            } else {
                // In the last branch only the function code at index 1 is compared, and the second
                // element added is a single Short rather than an array.
                short exceptionCode = recvHexCode[1];
                if (recvHexCode[1] != sendMessage[1]) {
                    Log.e(this.logTag, "Communication Error");
                    // An exception reply carries the sent function code plus 128: sent 3, reply
                    // 131 (0x83) gives status 5 with the exception code from byte 2. For status 6
                    // the reply's own function code is returned instead.
                    if (recvHexCode[1] == sendMessage[1] + 128) {
                        exceptionCode = recvHexCode[2];
                        Log.e(this.logTag, "Function Exception");
                        exceptionInfo.add(Short.valueOf((short) 5));
                    } else {
                        Log.d(this.logTag, "Function Codes are different");
                        exceptionInfo.add(Short.valueOf((short) 6));
                    }
                } else {
                    Log.d(this.logTag, "No Exception");
                    exceptionCode = 1;
                }
                // In the no-error case exceptionCode was set to 1, so the list becomes [1] with
                // status 1 as its first element.
                exceptionInfo.add(Short.valueOf(exceptionCode));
            }
            // The first element is a boxed Short, so equals is given a short that autoboxes to
            // Short; comparing against an int literal would never match.
            if (!exceptionInfo.get(0).equals((short) 1)) {
                Log.d(this.logTag, "excep.get(0) != Constants.PackCommandState.OK");
                result.add(Short.valueOf(((Short) exceptionInfo.get(0)).shortValue()));
                result.add(exceptionInfo.get(1));
                return result;
            }
        }
        // Stored before the switch because every parsing case below reads this reply through
        // buffer.getData.
        this.buffer.setReceivedMessage(recvHexCode);
        // Without a recognised device type the request starts at index 6; types 22, 44 and 33 put
        // a slave id at index 6 and move the start to 7.
        int i = 6;
        // Each of these device types takes its slave id from a different argument key (31, 35 and
        // 34); a missing id is logged and sent as 0.
        if (deviceType == 22) {
            Short slaveId = (Short) commandPackage.getArgument(31);
            if (slaveId != null) {
                hexCode[6] = slaveId; //SLAVE ID
            } else {
                Log.e(this.logTag, "No Slave ID info");
                hexCode[6] = 0;
            }
            i = 7;
        } else if (deviceType == 44) {
            Short slaveId = (Short) commandPackage.getArgument(35);
            if (slaveId != null) {
                hexCode[6] = slaveId; //SLAVE ID
            } else {
                Log.e(this.logTag, "No Le Slave ID info");
                hexCode[6] = 0;
            }
            i = 7;
        } else if (deviceType == 33) {
            Short slaveId = (Short) commandPackage.getArgument(34);
            if (slaveId != null) {
                hexCode[6] = slaveId;//SLAVE ID
            } else {
                Log.e(this.logTag, "No Classic Slave ID info");
                hexCode[6] = 0;
            }
            i = 7;
        }

        Message msg = null;
        // Each case sets the status this way: 1 where request bytes were added and a next sub
        // action set, 3 where a next sub action is set with no bytes added, and 2, 10, 12 or 7
        // where no next sub action is set.
        int nextStatus = -1;
        Log.d("Delta.CommandPackage", "getNextCommandSubAction");
        // The package's sub action was chosen by the case that ran on the previous call, so the
        // case selected here parses the reply to the request that case built.
        int subAction = commandPackage.nextSubAction;
        switch (subAction) {
            // Nothing is sent and no message is built; the frame holds at most the slave id.
            case 900: {
                Log.d(this.logTag, "NO_NEXT_SUB_ACTION");
                nextStatus = 2;
                break;
            }
            // First step of loading PLC status: asks for 5 units from address 0x0010 with function
            // 0x67, and the reply is parsed by sub action 8007.
            case 8001: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_DEVICE_TYPE");
                hexCode[(i++)] = 0x67; //Function Code: Read Device Type
                hexCode[(i++)] = 0; //Address High
                hexCode[(i++)] = 0x10; //Address Low
                hexCode[(i++)] = 0;
                hexCode[(i++)] = 5; //5 Reg loaded

                commandPackage.setNextCommandSubAction(8007);
                nextStatus = 1;
                break;
            }
            case 8007: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_SCAN_TIME");
                // The device type code is the word at buffer position 15 of the 0x67 reply.
                int deviceTypeCode = (int) this.buffer.getData((short) 15);
                DeviceSpec deviceSpec = new DeviceSpec(deviceTypeCode, true);
                // Series 3 keeps the type code under key 11 for step 8009, stores a version string
                // under key 20 and reads 3 registers from address 1010.
                if (deviceSpec.series == 3) {
                    Log.d(this.logTag, "DeviceSeries ==  DVP_SERIES");
                    commandPackage.addArgument(11, deviceTypeCode);
                    int dvpMachineType = (int) this.buffer.getData((short) 9);
                    int dvpMachineVer = (int) this.buffer.getData((short) 11);
                    String stringVersionHigh = Integer.toHexString(dvpMachineType);
                    // Shifting by 12 bits keeps the top nibble of a 16-bit value. Machine type
                    // 0x12 and version 0x3456 give "12.3".
                    String stringVersionLow = Integer.toHexString(dvpMachineVer >> 12);
                    String stringVersion = stringVersionHigh + "." + stringVersionLow;
                    commandPackage.addArgument(20, stringVersion);
                    // The helper writes function code, address and count at the fixed indices 7 to
                    // 11 regardless of i, so it lines up only when a slave id put i at 7; i is
                    // then advanced by those 5 bytes.
                    this.packReadRegisterCommand(hexCode, (short) 2, 1010, 3);
                    i +=5;
                    commandPackage.setNextCommandSubAction(8009);
                    nextStatus = 1;
                }
                else if (deviceSpec.series == 1 || deviceSpec.series == 2) {
                    Log.d(this.logTag, "DeviceSeries ==  AH_SERIES");
                    // Series 1 and 2 end here with status 10, with no message sent and no next sub
                    // action set.
                    nextStatus = 10;
                }
                else {
                    Log.d(this.logTag, "neither AH_SERIES nor DVP_SERIES");
                    // Not a DVP or AH/AS PLC: the info ends here with no type code (key 11) in it.
                    msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                    msg.obj = commandPackage.arguments;
                    nextStatus = 12;
                }
                break;
            }

            case 8009: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_PLC_PWD_LOCK");
                // The three register words read by step 8007 (buffer positions 9, 11 and 13) are
                // stored as decimal strings under keys 21, 22 and 23.
                commandPackage.addArgument(21, String.valueOf((int) this.buffer.getData((short) 9)));
                commandPackage.addArgument(22, String.valueOf((int) this.buffer.getData((short) 11)));
                commandPackage.addArgument(23, String.valueOf((int) this.buffer.getData((short) 13)));
                int deviceTypeCode = (int) commandPackage.getArgument(11);
                DeviceSpec deviceSpec = new DeviceSpec(deviceTypeCode, true);
                // The lock state is read in two ways: model 301 reads one coil (step 8010), every
                // other model sends function 100 with bytes 1, 12, 1, 1 (step 8011).
                if (deviceSpec.modelCode != 301) {
                    Log.d(this.logTag, "DeviceSubSeries != DVP_ES_SERIES");
                    hexCode[(i++)] = 100;
                    hexCode[(i++)] = 1;
                    hexCode[(i++)] = 12;
                    hexCode[(i++)] = 1;
                    hexCode[(i++)] = 1;
                    commandPackage.setNextCommandSubAction(8011);
                } else {
                    Log.d(this.logTag, "DeviceSubSeries == DVP_ES_SERIES");
                    // Like the register helper, this writes the fixed indices 7 to 11, hence the
                    // manual i += 5.
                    this.packReadCoilCommand(hexCode, (short) 1, 1069,  1);
                    i +=5;
                    commandPackage.setNextCommandSubAction(8010);
                }
                nextStatus = 1;
                break;
            }
            case 8010: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_PLC_PWD_LOCK_END1");
                // Only bit 0 of the value read at buffer position 9 counts: 0 means not locked, 1
                // means locked. The result goes under key 24.
                int data = ((short) this.buffer.getData((short) 9, 1, true) & 0x01);
                boolean isLocked;
                if (data == 0x00) {
                    Log.d(this.logTag, "(data & 0x01) == 0x00");
                    isLocked = false;
                } else {
                    Log.d(this.logTag, "(data & 0x01) != 0x00");
                    isLocked = true;
                }
                commandPackage.addArgument(24, isLocked);
                commandPackage.setNextCommandSubAction(8012);
                nextStatus = 3;
                break;
            }
            case 8011: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_PLC_PWD_LOCK_END2");
                // Here the whole value at buffer position 11 is compared: exactly 1 means not
                // locked, and any other value, including 0, means locked.
                int data = (short) this.buffer.getData((short) 11, 1, true);
                boolean isLocked;
                if (data == 0x01) {
                    Log.d(this.logTag, "data == 0x01");
                    isLocked = false;
                } else {
                    Log.d(this.logTag, "data != 0x01");
                    isLocked = true;
                }
                commandPackage.addArgument(24, isLocked);
                commandPackage.setNextCommandSubAction(8012);
                nextStatus = 3;
                break;
            }
            case 8012: {
                Log.d(this.logTag, "LOAD_PLC_STATUS__DVP_END");
                // The reply message carries the whole argument map, so the keys set in steps 8007
                // to 8011 reach the requester together.
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                Log.d("Delta.CommandPackage", "getArguments");
                msg.obj = commandPackage.arguments;
                nextStatus = 12;
                break;
            }
            case 1001:
            case 6001: {
                // The register type under key 29 picks the function code (1 gives 3, 2 gives 4),
                // but DVP-series devices always use 3.
                short modbusRegType = (Short) commandPackage.getArgument(29);
                int deviceTypeCode = (Integer) commandPackage.getArgument(12);
                DeviceSpec deviceSpec = new DeviceSpec(deviceTypeCode, true);
                if (AppState.isDvpSeries(deviceSpec.deviceCode)) {
                    hexCode[(i++)] = 3;
                } else {
                    if (modbusRegType == 1) {
                        hexCode[(i++)] = 3; //Function Code: 03 (Read Holding Registers)
                    } else if (modbusRegType == 2) {
                        hexCode[(i++)] = 4; //Function Code: 04(Read Input Registers)
                    } else {
                        Log.e(this.logTag, "Unknown modbusRegType.");
                    }
                }

                // Address (key 1, a Long) and count (key 2, an Integer) are each split into two
                // bytes with the high byte first, as the slot comments show.
                ArrayList<Short> addressBytes = DataConverter.longToHexBytes((Long) commandPackage.getArgument(1), 2);
                hexCode[(i++)] = addressBytes.get(0); //Address High
                hexCode[(i++)] = addressBytes.get(1); //Address Low

                ArrayList<Short> countBytes = DataConverter.longToHexBytes((Integer) commandPackage.getArgument(2), 2);
                hexCode[(i++)] = countBytes.get(0); //Count High
                hexCode[(i++)] = countBytes.get(1); //Count Low

                // Both entry points build the same request; only the parser differs, 1002 for one
                // register and 6002 for a two-word value.
                if (subAction == 1001) {
                    commandPackage.setNextCommandSubAction(1002);
                } else {
                    commandPackage.setNextCommandSubAction(6002);
                }
                nextStatus = 1;
                break;
            }
            case 1002: {
                short[] registerBytes = new short[2];
                int registerValue = -1;
                // For device types 22 and 44 the value comes from raw reply bytes 9 and 10, so
                // recvHexCode must be non-null, and is sign-extended: 0xFEBF becomes -321. Type 33
                // reads the buffer instead, and any other type sends -1.
                if (deviceType != 22 && deviceType != 44) {
                    if (deviceType == 33) {
                        registerValue = (int) this.buffer.getData((short) 9);
                    }
                } else {
                    registerBytes[0] = (short) (recvHexCode[9] & 0xff);
                    registerBytes[1] = (short) (recvHexCode[10] & 0xff);
                    registerValue = (short) DataConverter.hexBytesToLong(registerBytes, 0, 2, true);
                }
                // The requester gets the value in obj and the key 30 argument in arg1.
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                msg.arg1 = ((Integer) commandPackage.getArgument(30));
                msg.obj = registerValue;
                nextStatus = 2;
                break;
            }
            case 6002: {
                Log.d(this.logTag, "READ_TWO_REGISTER__READ_PARA_END");
                // Two consecutive words are combined low word first: low 5 and high 2 give 5 + 2 *
                // 65536 = 131077.
                int tempBufRegData = (int) this.buffer.getData((short) 9); // low word
                int readRegData = (int) this.buffer.getData((short) 11);  // high word
                // The sum is computed in int before boxing, so a high word of 0x8000 or more
                // produces a negative value.
                Long resultData = Long.valueOf(tempBufRegData + (readRegData * 65536));
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                msg.arg1 = ((Integer) commandPackage.getArgument(30));
                msg.obj = resultData;
                nextStatus = 2;
                break;

            }
            case 2001: {
                // Coil reads use function 1 for register type 1 and 2 for type 2, and DVP-series
                // devices always use 2; the address and count follow the same two-byte layout as
                // register reads.
                short modbusRegType = (Short) commandPackage.getArgument(29);
                int deviceTypeCode = (Integer) commandPackage.getArgument(12);
                DeviceSpec deviceSpec = new DeviceSpec(deviceTypeCode, true);
                if (AppState.isDvpSeries(deviceSpec.deviceCode)) {
                    hexCode[(i++)] = 2; //Function Code: 02 (Read Discrete Inputs)
                } else {
                    if (modbusRegType == 1) {
                        hexCode[(i++)] = 1; //Function Code: 01(Read Coils)
                    } else if (modbusRegType == 2) {
                        hexCode[(i++)] = 2; //Function Code: 02 (Read Discrete Inputs)
                    } else {
                        Log.e(this.logTag, "Unknown modbusRegType.");
                    }
                }

                ArrayList<Short> addressBytes = DataConverter.longToHexBytes((Long) commandPackage.getArgument(1), 2);
                hexCode[(i++)] = addressBytes.get(0); //Address High
                hexCode[(i++)] = addressBytes.get(1); //Address Low

                ArrayList<Short> countBytes = DataConverter.longToHexBytes((Integer) commandPackage.getArgument(2), 2);
                hexCode[(i++)] = countBytes.get(0); //Count High
                hexCode[(i++)] = countBytes.get(1); //Count Low

                commandPackage.setNextCommandSubAction(2002);
                nextStatus = 1;
                break;
            }
            case 2002: {
                Log.d(this.logTag, "READ_A_COIL__READ_PARA_END");
                boolean isLocked;

                // The coil state is bit 0 of the value read at buffer position 9, sent as a
                // boolean in obj with key 30 in arg1.
                if (((short) this.buffer.getData((short) 9, 1, true) & 0x01) == 0x01) {
                    Log.d(this.logTag, "(value & 0x01) == 0x01");
                    isLocked = true;
                } else {
                    Log.d(this.logTag, "(value & 0x01) != 0x01");
                    isLocked = false;
                }
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                msg.arg1 = ((Integer) commandPackage.getArgument(30)).intValue();
                msg.obj = isLocked;
                nextStatus = 2;
                break;
            }
            case 3001:
            case 9001: {
                // Function 16 is used for one register (3001) and for a 32-bit value over two
                // registers (9001); both end at step 3002.
                hexCode[(i++)] = 16; //Function Code: 16 (Write Multiple registers)
                ArrayList<Short> addressBytes = DataConverter.longToHexBytes((Long) commandPackage.getArgument(1), 2);
                hexCode[(i++)] = addressBytes.get(0); //Address High
                hexCode[(i++)] = addressBytes.get(1); //Address Low

                ArrayList<Short> countBytes = DataConverter.longToHexBytes((Integer) commandPackage.getArgument(2), 2);
                hexCode[(i++)] = countBytes.get(0); //Count High
                hexCode[(i++)] = countBytes.get(1); //Count Low

                // The byte count is two per register, taken from the same key 2 count: a count of
                // 2 gives 4.
                hexCode[(i++)] = (short) ((Integer) commandPackage.getArgument(2) * 2); //Bytes
                if (subAction == 3001) {
                    Log.d(this.logTag, "WRITE_A_REGISTER");
                    ArrayList<Short> valueBytes = DataConverter.longToHexBytes((Integer) commandPackage.getArgument(3), 2);
                    hexCode[(i++)] = valueBytes.get(0); //Register Value High
                    hexCode[(i++)] = valueBytes.get(1); //Register Value Low
                } else {
                    Log.d(this.logTag, "WRITE_TWO_REGISTER");
                    // The Long is split into four bytes high first, and the two words are swapped:
                    // 0x00012345 gives 00 01 23 45 and is sent as 23 45 00 01.
                    ArrayList<Short> valueBytes = DataConverter.longToHexBytes((Long) commandPackage.getArgument(3), 4);
                    // low word first, then high word
                    hexCode[(i++)] = valueBytes.get(2);
                    hexCode[(i++)] = valueBytes.get(3);
                    hexCode[(i++)] = valueBytes.get(0);
                    hexCode[(i++)] = valueBytes.get(1);
                }
                commandPackage.setNextCommandSubAction(3002);
                nextStatus = 1;
                break;
            }
            case 3002: {
                Log.d(this.logTag, "WRITE_A_REGISTER__END");
                // No value is attached; the message only reports that the write step finished.
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                nextStatus = 12;
                break;
            }
            case 4001: {
                Log.d(this.logTag, "WRITE_A_COIL__1");
                hexCode[(i++)] = 5; //Function Code: Write a single coil
                ArrayList<Short> addressBytes = DataConverter.longToHexBytes((Long) commandPackage.getArgument(1), 2);
                hexCode[(i++)] = addressBytes.get(0); //// Address High
                hexCode[(i++)] = addressBytes.get(1); //// Address Low
                // The key 4 boolean selects the coil value: true sends 0xFF00 (255 then 0), false
                // sends 0x0000.
                if ((boolean) commandPackage.getArgument(4)) {
                    Log.d(this.logTag, "commandPack.getArgument(Constants.PackagePara.WriteDataCoil)");
                    hexCode[(i++)] = 255; //Coil Value High
                } else {
                    Log.d(this.logTag, "commandPack.getArgument(Constants.PackagePara.isNotWriteDataCoil)");
                    hexCode[(i++)] = 0; //Coil Value High
                }
                hexCode[(i++)] = 0; //Coil Value Low
                commandPackage.setNextCommandSubAction(4002);
                nextStatus = 1;
                break;
            }
            case 4002: {
                Log.d(this.logTag, "WRITE_A_COIL__END");
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                nextStatus = 12;
                break;
            }
            case 10001: {
                Log.d(this.logTag, "READ_DEVICE_TYPE__1");
                // Same request as step 8001: function 0x67 (103), address 0x0010 (16), count 5.
                hexCode[(i++)] = 103; //Function Code: Read Device Type
                hexCode[(i++)] = 0;
                hexCode[(i++)] = 16;
                hexCode[(i++)] = 0;
                hexCode[(i++)] = 5;
                commandPackage.setNextCommandSubAction(10002);
                nextStatus = 1;
                break;
            }
            case 10002: {
                Log.d(this.logTag, "READ_DEVICE_TYPE__END");
                int deviceTypeCode = (int) commandPackage.getArgument(12);
                // The word at position 13 is treated as a flag and the word at 15 as the device
                // type; the type is compared with key 12.
                int gotPlcFlag = (int) this.buffer.getData((short) 13);
                int gotDeviceType = (int) this.buffer.getData((short) 15);
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                // arg1 reports the outcome: 19001 when the flag is not 1, 19002 when the types
                // match, 19003 when they differ.
                if (gotPlcFlag != 1) {
                    Log.d(this.logTag, "not Delta PLC");
                    msg.arg1 = 19001;
                } else {
                    Log.d(this.logTag, "Delta PLC");
                    if (gotDeviceType == deviceTypeCode) {
                        Log.d(this.logTag, "gotDeviceType == deviceTypeCode");
                        msg.arg1 = 19002;
                    } else {
                        Log.d(this.logTag, "gotDeviceType != deviceTypeCode");
                        msg.arg1 = 19003; //Connection Fail
                    }
                }
                nextStatus = 2;
                break;
            }
            case 11001: {
                // No request bytes are added; the status is 3 and the next call goes straight to
                // 11002.
                Log.d(this.logTag, "LOAD_PLC_LABEL__1");
                commandPackage.setNextCommandSubAction(11002);
                nextStatus = 3;
                break;
            }
            case 11002: {
                Log.d(this.logTag, "LOAD_PLC_LABEL__END");
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                // The finishing message carries no data.
                msg.obj = null;
                nextStatus = 2;
                break;
            }
            case 13001: {
                Log.d(this.logTag, "READ_MULTIPLE_REGISTERS_START");
                // Function 100 with bytes 1 and 0x34, then a count byte and two bytes per register
                // address.
                hexCode[(i++)] = 100; //Function Code: 100
                hexCode[(i++)] = 1;
                hexCode[(i++)] = 0x34;
                ArrayList<RegisterValue> registers = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                int size = registers.size();
                long[] ids = new long[size];
                for (int j = 0; j < size; j++) {
                    ids[j] = registers.get(j).machineAddr;
                }
                // The count takes one slot, and each address adds two: with i starting at 7 the
                // list fits the 1024-entry array up to 506 addresses, and one more overruns it.
                hexCode[(i++)] = (short) size;
                for (long id : ids) {
                    ArrayList<Short> tempID = DataConverter.longToHexBytes(id, 2);
                    for (short num : tempID)
                        hexCode[(i++)] = num;
                }
                commandPackage.setNextCommandSubAction(13002);
                nextStatus = 1;
                break;
            }
            case 12001: {
                Log.d(this.logTag, "READ_MULTIPLE_COILS_START");
                // Same layout as the register list, with 54 (0x36) in place of 0x34.
                hexCode[(i++)] = 100; //Function Code: 100
                hexCode[(i++)] = 1;
                hexCode[(i++)] = 54;
                ArrayList<RegisterValue> registers = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                long[] ids = RegisterUtils.toMachineAddrs(registers);
                // Same framing as the register list read, with the addresses taken from
                // RegisterUtils.toMachineAddrs.
                hexCode[(i++)] = (short) ids.length;
                for (long id : ids) {
                    ArrayList<Short> tempID = DataConverter.longToHexBytes(id, 2);
                    for (short num : tempID)
                        hexCode[(i++)] = num;
                }
                commandPackage.setNextCommandSubAction(12002);
                nextStatus = 1;
                break;
            }
            case 12002: {
                Log.d(this.logTag, "READ_MULTIPLE_COILS_END");
                // When the shared flag is set, this reply is skipped: the flag is cleared and the
                // step ends with status 2, with no message sent to the requester.
                if (CommandQueue.commandSizesDirty) {
                    CommandQueue.commandSizesDirty = false;
                    Log.i(this.logTag, "Skip reading old messages");
                    nextStatus = 2;
                    break;
                }

                ArrayList<RegisterValue> registers = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                int regSize = registers.size();
                // One byte per eight coils, rounded up: 10 coils need (10 - 1) / 8 + 1 = 2 bytes
                // read from positions 11 and 12. An empty list still gives one byte, since -1 / 8
                // is 0 in Java.
                short[] gotCoilData = new short[(regSize - 1) / 8 + 1];
                boolean[] gotCoilBitData = new boolean[regSize];
                for (int j = 0; j < gotCoilData.length; j++) {
                    gotCoilData[j] = (short) this.buffer.getData((short) (11 + j), 1);
                }
                for (int j = 0; j < gotCoilBitData.length; j++) {
                    // Coil j is bit j % 8 of byte j / 8: coil 9 is bit 1 of the second byte.
                    gotCoilBitData[j] = AppState.getBitValue(gotCoilData[(j / 8)], (j % 8));
                }

                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                short cmdState = 0;
                int[] ids = new int[regSize];
                for (int j = 0; j < regSize; j++) {
                    ids[j] = registers.get(j).id;
                }
                Bundle receivedData = new Bundle();
                receivedData.putIntArray("deviceIds", ids);
                receivedData.putBooleanArray("coilValues", gotCoilBitData);
                // arg1 is always 0 here, and the Bundle pairs each register id with its coil value
                // by index.
                msg.arg1 = cmdState;
                msg.obj = receivedData;
                nextStatus = 2;
                break;
            }
            case 13002: {
                Log.d(this.logTag, "READ_MULTIPLE_REGISTERS_END");
                if (CommandQueue.commandSizesDirty) {
                    CommandQueue.commandSizesDirty = false;
                    Log.i(this.logTag, "Skip reading old messages");
                    nextStatus = 2;
                    break;
                }

                ArrayList<RegisterValue> registers = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                int regSize = registers.size();
                if (regSize <= 0) {
                    Log.w(this.logTag, "device size <= 0");
                }
                short[] realDataTypes = new short[regSize];
                int[] ids = new int[regSize];
                for (int j = 0; j < regSize; j++) {
                    realDataTypes[j] = registers.get(j).realDataType;
                    ids[j] = registers.get(j).id;
                }

                // The byte at position 10 sets how many words are read, each two positions apart
                // from position 11: a value of 4 reads positions 11, 13, 15 and 17.
                int receiveDataLength = (int) this.buffer.getData((short) 10, 1, true);
                int[] gotRegisterData = new int[receiveDataLength];
                short data0Position = 11; //data0
                for (int j = 0; j < gotRegisterData.length; j++) {
                    gotRegisterData[j] = (int) this.buffer.getData(data0Position);
                    data0Position += 2;
                }

                long[] registerValues = new long[regSize];
                // Each register takes two word slots whatever its type: type 2 uses word 2j, and
                // types 3 and 12 use word 2j + 1 as the high word. For j = 1 with words 5 and 1,
                // the value is 1 * 65536 + 5 = 65541. Other types, or data that runs short, leave
                // 0.
                for (int j = 0; j < regSize; j++) {
                    if (realDataTypes[j] == 2) {
                        if (2 * j < gotRegisterData.length) {
                            registerValues[j] = gotRegisterData[2 * j];
                        } else {
                            Log.w(this.logTag, "register data shorter than device list");
                        }
                    } else if ((realDataTypes[j] == 3) || (realDataTypes[j] == 12)) {
                        if (2 * j + 1 < gotRegisterData.length) {
                            registerValues[j] = (gotRegisterData[2 * j + 1] * 65536 + gotRegisterData[2 * j]);
                        } else {
                            Log.w(this.logTag, "register data shorter than device list");
                        }
                    }
                }
                Bundle receivedData = new Bundle();
                receivedData.putShortArray("realDataTypes", realDataTypes);
                receivedData.putLongArray("registerValues", registerValues);
                receivedData.putIntArray("deviceIds", ids);
                msg = Message.obtain(null, (Integer) commandPackage.getArgument(0));
                msg.obj = receivedData;
                nextStatus = 2;
                break;
            }
            default: {
                // Status 7 goes with no message; the frame still carries the slave id if one was
                // set.
                TextUtil.logWithValue("Unknown Sub Action - MODBUS:", subAction, this.logTag);
                nextStatus = 7;
            }
        }
        // Only cases that finish a step build a message; request-building cases leave msg null.
        if (msg != null) {
            Log.d(this.logTag, "msg != null");
            try {
                Log.d(this.logTag, "try");
                Log.d("Delta.CommandPackage", "getConnectionKey");
                // arg2 carries the package's connection key.
                msg.arg2 = commandPackage.connectionKey;
                commandPackage.getRecvMessenger().send(msg);
            } catch (RemoteException ex) {
                Log.e(this.logTag, "Send msg fail");
                Log.e(this.logTag, TextUtil.builderOf("Exception: ").append(ex.getMessage()).toString());
            }
        }
        // The frame is built from hexCode with length i, so it includes the slave id and whatever
        // the case appended.
        Object writeMessage = ProtocolMessages.buildWriteMessage(hexCode, i);
        // Status first, then the frame, then the package with its updated sub action for the next
        // call.
        result.add(Short.valueOf((short) nextStatus));
        result.add(writeMessage);
        result.add(commandPackage);
        return result;
    }

    /**
     * Packs a read of discrete inputs (function 2) at the fixed indices 7 to 11 and returns the
     * same array. It expects index 6 to hold the slave id and leaves moving the caller's index to
     * the caller.
     */
    public final short[] packReadCoilCommand(short[] command, short addrType, int address, int count) {

        Log.d(this.logTag, "packReadCoilCommand");
        try {
            Log.d(this.logTag, "try");
            // The DVP-style address of type addrType is converted to a machine address; if the
            // conversion throws, address 0 is used, so the request still goes out.
            address = AddressConverter.dvpToMachineAddr(addrType, address);
        } catch (Exception e) {
            Log.e(this.logTag, "packReadRegisterCommand Addr exception");
            address = 0;
        }
        command[(7)] = 2; //Function Code: 02 (Read Discrete Inputs)
        ArrayList<Short> addressBytes = DataConverter.longToHexBytes(address, 2);
        command[(6 + 2)] = addressBytes.get(0);
        command[(6 + 3)] = addressBytes.get(1);
        ArrayList<Short> countBytes = DataConverter.longToHexBytes(count, 2);
        command[(6 + 4)] = countBytes.get(0);
        command[(6 + 5)] = countBytes.get(1);
        return command;
    }

    /**
     * Same layout as packReadCoilCommand but with function 3 (read holding registers); step 8007
     * uses it to read 3 registers starting at DVP address 1010 of type 2.
     */
    public final short[] packReadRegisterCommand(short[] command, short addrType, int address, int count) {
        Log.d(this.logTag, "packReadRegisterCommand");
        int machineAddr;
        try {
            Log.d(this.logTag, "try");
            machineAddr = AddressConverter.dvpToMachineAddr(addrType, address);
        } catch (Exception e) {
            Log.e(this.logTag, "packReadRegisterCommand Addr exception");
            // A failed conversion falls back to address 0 rather than stopping the command.
            machineAddr = 0;
        }
        command[(7)] = 3; //Function Code: 03 (Read Holding Registers)
        ArrayList<Short> addressBytes = DataConverter.longToHexBytes(machineAddr, 2);
        command[(6 + 2)] = addressBytes.get(0);
        command[(6 + 3)] = addressBytes.get(1);
        ArrayList<Short> countBytes = DataConverter.longToHexBytes(count, 2);
        command[(6 + 4)] = countBytes.get(0);
        command[(6 + 5)] = countBytes.get(1);
        return command;
    }
}
