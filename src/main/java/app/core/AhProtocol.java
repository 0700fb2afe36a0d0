/*
 * Builds the next request frame in a multi-step PLC command sequence and decodes the reply to the
 * previous frame, using the CommandPackage's nextSubAction as the state of that sequence.
 * getNextCommand first checks a non-null reply against the frame that was sent and returns an
 * error code with detail as soon as they disagree. Otherwise it writes an optional slave id and
 * the request body into a scratch buffer, sets the follow-on sub-action, and on final steps posts
 * an android.os.Message with the decoded result to the package's reply messenger. Helpers append
 * address and quantity fields, unpack system data into numbered arguments and turn a multi-coil
 * reply into a Bundle.
 */
package app.core;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.command.CommandPackage;
import app.command.ConnectionManager;
import app.command.ReceivedMessage;
import app.device.AppState;
import app.device.DataConverter;
import app.device.DeviceSpec;
import app.device.ProtocolMessages;
import app.model.RegisterValue;
import app.settings.AppSettings;
import common.util.TextUtil;

import java.util.ArrayList;

public class AhProtocol extends BaseProtocol {
    public final String tag = AhProtocol.class.getSimpleName();

    /**
     * Takes the reply to the previous frame, or null when a sequence starts, and the package whose
     * nextSubAction picks the step. A failed check returns a two-element list [error code,
     * detail]. Otherwise it returns three elements: the status, the frame from
     * ProtocolMessages.buildWriteMessage over the first nextIndex entries, and the same package.
     * Status 1 is set on steps that build a request and move the package on. Steps that post a
     * result set 2, or 12 for the status-load ends. Series 3 sets 11 and an unknown sub-action
     * sets 7.
     */
    public ArrayList<Object> getNextCommand(short[] data, CommandPackage commandPackage) {
        Log.d(tag, "getNextCommandHexCode");

        // Indexes 0 to 5 are never written here: the body starts at 6, or at 7 when a slave id
        // comes first. nextIndex is passed on as the used length.
        short[] message = new short[1024];

        ArrayList<Object> resultList = new ArrayList<>();
        //0: result(short), 1: message(short [])
        short deviceType = ConnectionManager.getInstance().deviceType;
        // Filled at the setReceivedMessage call below, after validation, so decoding steps read
        // the reply through getData by offset.
        ReceivedMessage reply = new ReceivedMessage();
        // These are boxed Shorts so they can sit in parseResult next to the detail object. The
        // check after validation unboxes the first element.
        Short funcodeException = (short) 5;
        Short funcodeError = (short) 6;
        if (data != null) {
            // validate the response against the command that was sent
            ArrayList<Object> parseResult = new ArrayList<>();
            short[] checkMessage = commandPackage.getSendMessage();
            short checkDeviceType = ConnectionManager.getInstance().deviceType;
            // The length check comes first so that the indexed comparisons below never read past
            // the reply. minimumResponseLength covers the header and, for final read steps, the
            // offsets those steps read. Example: type 22 with sub-action 1002 needs max(2, 15) =
            // 15, so a 14-entry reply returns 9 with a copy of itself.
            if (data.length < minimumResponseLength(checkDeviceType, commandPackage.nextSubAction)) {
                parseResult.add((short) 9);
                short[] failMessage = new short[data.length];
                System.arraycopy(data, 0, failMessage, 0, data.length);
                parseResult.add(failMessage);
            } else if (checkDeviceType == 22) {
                // For device type 22 the first two entries must echo the sent frame. A mismatch
                // returns 4 with the received pair followed by the sent pair.
                if (data[0] != checkMessage[0] || data[1] != checkMessage[1]) {
                    parseResult.add((short) 4);
                    short[] failMessage = new short[4];
                    failMessage[0] = data[0];
                    failMessage[1] = data[1];
                    failMessage[2] = checkMessage[0];
                    failMessage[3] = checkMessage[1];
                    parseResult.add(failMessage);
                } else {
                    // This second guard is needed because the type-22 header minimum is only 2,
                    // while entries 7 to 10 are read below.
                    if (data.length < 10) {
                        parseResult.add((short) 9);
                        short[] failMessage = new short[data.length];
                        System.arraycopy(data, 0, failMessage, 0, data.length);
                        parseResult.add(failMessage);
                    } else {
                        // A reply passes if entry 7 is 0x67 or if entries 7 and 8 match the sent
                        // ones. Example: a reply with 0xC2 at entry 7 and more than 10 entries
                        // gives 5 with entries 7 to 10. Any other mismatch gives 6 with entries 7
                        // and 8.
                        if (data[7] != 0x67 && (data[7] != checkMessage[7] || data[8] != checkMessage[8])) {
                            short compareData = data[7];
                            // Masking to the low byte lets a short that holds a sign-extended
                            // value still compare equal to 0xC2.
                            if ((compareData & 0xff) == 0xC2 && data.length > 10) {
                                parseResult.add(funcodeException);
                                short[] failMessage = new short[4];
                                failMessage[0] = data[7];
                                failMessage[1] = data[8];
                                failMessage[2] = data[9];
                                failMessage[3] = data[10];
                                parseResult.add(failMessage);
                            } else {
                                parseResult.add(funcodeError);
                                Log.e(tag, "Function Code Error");
                                short[] failMessage = new short[2];
                                failMessage[0] = data[7];
                                failMessage[1] = data[8];
                                parseResult.add(failMessage);
                            }
                        } else {
                            parseResult.add((short) 1);
                        }
                    }
                }
            } else {
                // In LE mode, for types other than 33, only entry 1 is compared. If the reply
                // holds the sent value plus 0x80 it returns 5, otherwise 6. Here the detail is a
                // single Short (entry 2 or entry 1), not an array. Example: sent 0x03, received
                // 0x83, gives 5 with data[2].
                if (checkDeviceType != 33 && AppSettings.getInstance().isLeMode()) {
                    if (data[1] != checkMessage[1]) {
                        Log.e(tag, "Communication Error");
                        if (data[1] == (checkMessage[1] + 0x80)) {
                            Log.e(tag, "Function Exception");
                            parseResult.add(funcodeException);
                            parseResult.add(data[2]);
                        } else {
                            Log.d(tag, "Function Codes are different");
                            parseResult.add(funcodeError);
                            parseResult.add(data[1]);
                        }
                    } else {
                        parseResult.add((short) 1);
                    }
                } else if (data[3] != checkMessage[3] && data[4] != checkMessage[4]) {
                    Log.e(tag, "Communication Error");
                    if (data[3] == 0x80) {
                        Log.e(tag, "Function Exception");
                        parseResult.add(funcodeException);
                        short[] failMessage = new short[2];
                        failMessage[0] = data[7];
                        failMessage[1] = data[8];
                        parseResult.add(failMessage);
                    } else {
                        Log.d(tag, "Function code Error");
                        parseResult.add(funcodeError);
                        short[] failMessage = new short[2];
                        failMessage[0] = data[7];
                        failMessage[1] = data[8];
                        parseResult.add(failMessage);
                    }
                } else {
                    parseResult.add((short) 1);
                }
            }
            // On any non-1 status the method returns here, before anything is built. nextSubAction
            // is not advanced, and nothing is posted to the messenger.
            if (((Short) parseResult.get(0)).shortValue() != 1) {
                resultList.add(((Short) parseResult.get(0)).shortValue());
                resultList.add(parseResult.get(1));
                return resultList;
            }
        }

        // data can still be null at this point. Only the decoding steps (xxx2 sub-actions, 8003 to
        // 8005) read reply or data, so they need a real reply.
        reply.setReceivedMessage(data);

        // Types 22, 44 and 33 take a slave id from argument 31, 35 or 34 respectively. A missing
        // id is logged and written as 0. Any other type writes no slave id, so its body starts at
        // 6.
        int startIndex = 6;
        if (deviceType == 22) {
            Short slaveId = (Short) commandPackage.getArgument(31);
            if (slaveId != null) {
                message[6] = slaveId.shortValue();
            } else {
                Log.e(tag, "No Slave ID info");
                message[6] = 0;
            }
            startIndex = 7;
        } else if (deviceType == 44) {
            Short leSlaveId = (Short) commandPackage.getArgument(35);
            if (leSlaveId != null) {
                message[6] = leSlaveId.shortValue();
            } else {
                Log.e(tag, "No Le Slave ID info");
                message[6] = 0;
            }
            startIndex = 7;
        } else if (deviceType == 33) {
            Short classicSlaveId = (Short) commandPackage.getArgument(34);
            if (classicSlaveId != null) {
                message[6] = classicSlaveId.shortValue();
            } else {
                Log.e(tag, "No Classic Slave ID info");
                message[6] = 0;
            }
            startIndex = 7;
        }

        int nextIndex = startIndex;

        int resultStatus = 1;
        Message receiverObj = null;
        Log.d("Delta.CommandPackage", "getNextCommandSubAction");
        // Request steps fill the body and set a follow-on sub-action, for example 1001 to 1002.
        // The follow-on step decodes the reply to that request.
        int subAction = commandPackage.nextSubAction;
        switch (subAction) {
            // Builds no body and posts nothing. The frame holds at most the slave id.
            case 900:
                resultStatus = 2;
                break;

            // Starts the status load with a 0x67 request whose body is five entries long; the
            // reply is decoded in 8002.
            case 8001:
                Log.d(tag, "LOAD_PLC_STATUS__DEVICE_TYPE");
                message[nextIndex++] = 0x67;
                message[nextIndex++] = 0;
                message[nextIndex++] = 0x10;
                message[nextIndex++] = 0;
                message[nextIndex++] = 5;
                commandPackage.setNextCommandSubAction(8002);
                break;

            case 8002:
                Log.d(tag, "LOAD_PLC_STATUS__SYS_DATA_READ");
                // The type code at reply offset 15 is decoded by DeviceSpec with its second
                // argument true. Series 1 or 2 go on to a 0x42 0x29 request and then 8003. Series
                // 3 stops with status 11 and posts no message. Any other series posts the argument
                // map with status 12.
                int deviceTypeCode = (int) reply.getData((short) 15);

                DeviceSpec seriesDecoder = new DeviceSpec(deviceTypeCode, true);
                short deviceSeries = seriesDecoder.series;
                if (deviceSeries == 1 || deviceSeries == 2) {
                    message[nextIndex++] = 0x42;
                    message[nextIndex++] = 0x29;
                    message[nextIndex++] = 0;
                    message[nextIndex++] = 0;
                    commandPackage.setNextCommandSubAction(8003);
                } else if (deviceSeries == 3) {
                    resultStatus = 11;
                } else {
                    // Not a DVP or AH/AS PLC: the info ends here with no type code (key 11) in it.
                    receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                    // The message's what comes from argument 0 and its obj is the package's
                    // arguments object.
                    receiverObj.obj = commandPackage.arguments;
                    resultStatus = 12;
                }

                break;

            // 8003 runs during a full status load, after the system data has been read; 11001
            // reads only the label. 8003 first unpacks the system-data reply so that argument 11
            // is set before it is read on the next line. For 11001, argument 11 must already be
            // present.
            case 8003:
            case 11001:
                if (subAction == 8003) {
                    analyseSystemData(reply, commandPackage);
                }

                int plcSeries = DeviceSpec.getDeviceSeries((Integer) commandPackage.getArgument(11));

                // Body: 0x42 0x21, then the length 0x0008, then eight parameter entries (2 + 4 +
                // 2). Series 1 and the other series differ only in the six middle entries, and
                // both end with 0x00 0x10.
                message[nextIndex++] = 0x42;//AH special
                message[nextIndex++] = 0x21;
                if (plcSeries == 1) {
                    Log.d(tag, "AH_SERIES");
                    //Read All Device Label
                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x08;

                    message[nextIndex++] = (short) 0x01;
                    message[nextIndex++] = (short) 0x00;

                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x01;

                } else {//AS
                    Log.d(tag, "AS_SERIES");
                    //Read all device label
                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x08;

                    message[nextIndex++] = (short) 0xff;
                    message[nextIndex++] = (short) 0xff;

                    message[nextIndex++] = (short) 0x00;
                    message[nextIndex++] = (short) 0x00;

                    message[nextIndex++] = (short) 0x04;
                    message[nextIndex++] = (short) 0x00;
                }

                message[nextIndex++] = (short) 0x00;
                message[nextIndex++] = (short) 0x10;

                Log.d(tag, "LOAD_PLC_STATUS__LABEL_READ");

                // The follow-on depends on the entry sub-action: a status load continues to 8004,
                // while a label-only load ends at 11002.
                if (subAction == 8003) {
                    commandPackage.setNextCommandSubAction(8004);
                } else {
                    commandPackage.setNextCommandSubAction(11002);
                }
                break;

            case 8004:
                Log.d(tag, "LOAD_PLC_STATUS__MAC_READ");
                // The label is 32 single-width reads from reply offsets 15 to 46, stored untrimmed
                // as argument 27.
                char[] label = new char[32];

                for (int i = 0; i < 32; i++) {
                    label[i] = (char) reply.getData((short) (15 + i), 1);
                }

                String labelStr = String.valueOf(label);
                commandPackage.addArgument(27, labelStr);

                // Next request: 0x42 0xE2 with a parameter length of 6, followed by three
                // two-entry fields. The reply is decoded in 8005.
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0xE2;
                message[nextIndex++] = 0x00;
                message[nextIndex++] = 0x06;

                message[nextIndex++] = 0x00;
                message[nextIndex++] = 0x01;

                message[nextIndex++] = 0x00;
                message[nextIndex++] = 0x01;

                message[nextIndex++] = 0x00;
                message[nextIndex++] = 0x06;

                commandPackage.setNextCommandSubAction(8005);
                break;

            case 8005:
                Log.d(tag, "LOAD_PLC_STATUS__END");
                // The six MAC bytes start at index + 6, which is offset 17. For model codes 57344
                // to 57351 (argument 11) they start at offset 15 instead.
                int index = 11;
                StringBuilder macBuilder = new StringBuilder();
                int deviceModel = (Integer) commandPackage.getArgument(11);
                Log.d("DeviceSpec", "isOldAhSeries");
                boolean isOldDeltaAhModel = deviceModel >= 57344 && deviceModel <= 57351;
                if (isOldDeltaAhModel)
                    index = 9;
                for (int i = 0; i < 6; i++) {
                    int num = (int) reply.getData((short) (index + 6 + i), 1);
                    // Each byte becomes two lowercase hex digits from /16 and %16. Example: 171
                    // gives "a" and "b", so "ab". Colons go between bytes but not after the sixth.
                    int highNum = num / 16;
                    int lowNum = num % 16;
                    macBuilder.append(Integer.toHexString(highNum)).append(Integer.toHexString(lowNum));
                    if (i < 5)
                        macBuilder.append(":");
                }
                commandPackage.addArgument(28, macBuilder.toString());

                // Ends the status load by posting the whole argument map, with status 12.
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                Log.d("Delta.CommandPackage", "getArguments");
                receiverObj.obj = commandPackage.arguments;
                resultStatus = 12;
                break;

            // Single-coil read: parameter length 6, made of a four-entry address from argument 1
            // and a two-entry quantity from argument 2.
            case 2001:
                Log.d(tag, "READ_A_COIL__READ_PARA_1");
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x1;
                message[nextIndex++] = 0;
                message[nextIndex++] = 0x6;

                long addressBit = (Long) commandPackage.getArgument(1);
                nextIndex = (addAddress(addressBit, message, nextIndex));

                int quantity = (Integer) commandPackage.getArgument(2);
                nextIndex = (addQuantity(quantity, message, nextIndex));

                commandPackage.setNextCommandSubAction(2002);
                break;

            case 2002:
                Log.d(tag, "READ_A_COIL__READ_PARA_END");

                // Only bit 0 of reply entry 13 is used. arg1 carries argument 30 and obj a
                // Boolean.
                boolean isDataOn = (data[13] & 0x01) != 0;

                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.arg1 = (Integer) commandPackage.getArgument(30);
                receiverObj.obj = isDataOn;
                resultStatus = 2;
                break;

            // 6001 and 1001 send the same 0x42 0x02 request and differ only in the follow-on step
            // that decodes the reply.
            case 6001:
            case 1001:
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x2;
                message[nextIndex++] = 0;
                message[nextIndex++] = 0x6;

                //Read register address
                long address = (Long) commandPackage.getArgument(1);
                nextIndex = (addAddress(address, message, nextIndex));

                //Read register Quantity
                int registerQuantity = ((Integer) commandPackage.getArgument(2)).intValue();
                nextIndex = (addQuantity(registerQuantity, message, nextIndex));

                if (subAction == 1001) {
                    commandPackage.setNextCommandSubAction(1002);
                    Log.d(tag, "READ_A_REGISTER__READ_PARA_1");
                } else {
                    commandPackage.setNextCommandSubAction(6002);
                    Log.d(tag, "READ_TWO_REGISTER__READ_PARA_END");
                }
                break;

            case 1002:
                Log.d(tag, "READ_A_REGISTER__READ_PARA_END");
                // Entry 13 is the high byte and entry 14 the low byte. Casting to short makes
                // values of 0x8000 and above negative. Example: 0xFF, 0xFE gives 0xFFFE, so obj is
                // -2.
                short deviceValue = (short) ((data[13] * 256 + data[14]) & 0xffff);

                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.arg1 = (Integer) commandPackage.getArgument(30);
                receiverObj.obj = (int) deviceValue;
                resultStatus = 2;
                break;

            case 6002:
                Log.d(tag, "READ_TWO_REGISTER__READ_PARA_END");
                long twoRegisterValue;
                // The register is looked up by the id in argument 30 to choose the word order.
                // Display type 11 reads entries 13 to 16 high to low; otherwise 13/14 is the low
                // word and 15/16 the high word. Example: 0, 1, 0, 2 gives 65538 for type 11 and
                // 131073 otherwise.
                int deviceID = (Integer) commandPackage.getArgument(30);
                int deviceIndex = ConnectionManager.getInstance().findIndexById(deviceID);
                RegisterValue device = ConnectionManager.getInstance().getRegister(deviceIndex);
                if (device.displayType == 11) {
                    twoRegisterValue = (data[13] * 256 * 256 * 256 +
                            data[14] * 256 * 256 +
                            data[15] * 256 +
                            data[16]);
                } else {
                    twoRegisterValue = (data[13] * 256 +
                            data[14] +
                            data[15] * 256 * 256 * 256 +
                            data[16] * 256 * 256);
                }

                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.arg1 = (Integer) commandPackage.getArgument(30);
                receiverObj.obj = twoRegisterValue;
                resultStatus = 2;
                break;

            // Parameter length 0x0A for one register is 4 + 2 + 2 + 2 with a two-entry value. 0x0C
            // for two registers is 4 + 2 + 2 + 4 with a four-entry value.
            case 3001:
            case 9001:
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x4;
                message[nextIndex++] = 0;

                if (subAction == 3001) {
                    message[nextIndex++] = 0x0A;//Para Length
                } else {
                    message[nextIndex++] = 0x0C;//Para Length
                }

                long writeAddress = (Long) commandPackage.getArgument(1);
                nextIndex = (addAddress(writeAddress, message, nextIndex));

                int registerSize = (Integer) commandPackage.getArgument(2);
                int writeRegisterId = (Integer) commandPackage.getArgument(30);
                int writeRegisterIndex = ConnectionManager.getInstance().findIndexById(writeRegisterId);
                RegisterValue writeRegister = ConnectionManager.getInstance().getRegister(writeRegisterIndex);

                // The first field is argument 2, halved for display type 11; the second field is
                // argument 2 unchanged. Example: size 4 on a type-11 register writes quantity 2
                // and then 4.
                int writeQuantity = registerSize;
                if (writeRegister.displayType == 11) {//ACSII
                    writeQuantity = writeQuantity / 2;
                }
                ArrayList<Short> shortBytesL = DataConverter.longToHexBytes(writeQuantity, 2);
                message[nextIndex++] = shortBytesL.get(0);
                message[nextIndex++] = shortBytesL.get(1);

                shortBytesL = DataConverter.longToHexBytes(registerSize, 2);
                message[nextIndex++] = shortBytesL.get(0);
                message[nextIndex++] = shortBytesL.get(1);

                if (subAction == 3001) {//One Register
                    int value = (Integer) commandPackage.getArgument(3);
                    ArrayList<Short> valueBytes2 = DataConverter.longToHexBytes(value, 2);
                    message[nextIndex++] = valueBytes2.get(0);
                    message[nextIndex++] = valueBytes2.get(1);
                    commandPackage.setNextCommandSubAction(3002);
                } else {
                    long value4 = (Long) commandPackage.getArgument(3);
                    ArrayList<Short> valueBytes4 = DataConverter.longToHexBytes(value4, 4);

                    // Display type 11 keeps longToHexBytes order. Other types swap the two 16-bit
                    // halves, which matches the low-word-first layout that 6002 and 13002 decode.
                    if (writeRegister.displayType == 11) {
                        message[nextIndex++] = valueBytes4.get(0);
                        message[nextIndex++] = valueBytes4.get(1);
                        message[nextIndex++] = valueBytes4.get(2);
                        message[nextIndex++] = valueBytes4.get(3);
                    } else {//16 bits high low swap
                        message[nextIndex++] = valueBytes4.get(2);
                        message[nextIndex++] = valueBytes4.get(3);
                        message[nextIndex++] = valueBytes4.get(0);
                        message[nextIndex++] = valueBytes4.get(1);
                    }
                    commandPackage.setNextCommandSubAction(9002);
                }
                break;

            // The write steps end by posting a message that carries only what and, set below,
            // arg2.
            case 3002:
            case 4002:
            case 9002:
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                resultStatus = 2;
                break;

            // Parameter length 9 is a four-entry address, two fixed fields of 0x0001 and a single
            // value entry taken from the Boolean in argument 4.
            case 4001:
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x3;
                message[nextIndex++] = 0;
                message[nextIndex++] = 0x9;

                long coilAddress = (Long) commandPackage.getArgument(1);
                nextIndex = (addAddress(coilAddress, message, nextIndex));

                message[nextIndex++] = 0;
                message[nextIndex++] = 1;

                message[nextIndex++] = 0;
                message[nextIndex++] = 1;

                boolean isLevelHigh = (Boolean) commandPackage.getArgument(4);
                if (isLevelHigh)
                    message[nextIndex++] = 0x01;
                else
                    message[nextIndex++] = 0x00;
                commandPackage.setNextCommandSubAction(4002);
                break;

            case 12001:
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x1;

                Log.d(tag, "fillLengthAddressesAndQuantities");
                // Argument 32 holds the list of coils. The length field allows 6 entries per coil,
                // for example 3 coils give 18. Each coil's quantity is fixed at 1 and stored as
                // argument 33.
                ArrayList<RegisterValue> coilRegs = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                int numberOfCoils = coilRegs.size();
                int coilsLength = numberOfCoils * 6;//6 bytes for each coil
                ArrayList<Short> coilLengthBytes = DataConverter.longToHexBytes(coilsLength, 2);
                message[nextIndex++] = coilLengthBytes.get(0);//length high
                message[nextIndex++] = coilLengthBytes.get(1);//length low

                int[] coilQuantities = new int[numberOfCoils];
                for (int i = 0; i < numberOfCoils; i++) {
                    coilQuantities[i] = 1;
                }
                commandPackage.addArgument(33, coilQuantities);

                long[] coilAddresses = new long[numberOfCoils];
                for (int i = 0; i < numberOfCoils; i++) {
                    RegisterValue rs = coilRegs.get(i);
                    Log.d("f", "getAddress");
                    coilAddresses[i] = rs.machineAddr;
                }

                // Stepping by 6 up to coilsLength makes exactly one pass per coil, with i / 6 as
                // the coil index.
                for (int i = 0; i < coilsLength; i += 6) {
                    int coilIndex = i / 6;
                    nextIndex = addAddress(coilAddresses[coilIndex], message, nextIndex);
                    nextIndex = addQuantity(coilQuantities[coilIndex], message, nextIndex);
                }

                commandPackage.setNextCommandSubAction(12002);
                break;

            case 12002:
                Log.d(tag, "READ_MULTIPLE_COILS_END");

                Bundle coilsBundle = prepareCoilsBundle(reply, commandPackage);
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.obj = coilsBundle;
                resultStatus = 2;
                break;

            case 13001:
                Log.d(tag, "READ_MULTIPLE_REGISTERS_START");

                //READ MULTIPLE REGISTERS
                message[nextIndex++] = 0x42;
                message[nextIndex++] = 0x2;

                // The length field counts 6 per register, even when that register's quantity below
                // ends up 0.
                ArrayList<RegisterValue> regs = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                int numberOfRegs = regs.size();
                ArrayList<Short> shortBytes = DataConverter.longToHexBytes((numberOfRegs * 6), 2);//6 bytes for each register
                message[nextIndex++] = shortBytes.get(0);//length high
                message[nextIndex++] = shortBytes.get(1);//length low

                int[] howManyRegs = new int[numberOfRegs];
                // Each register's word count comes from its types: realDataType 2 or display type
                // 11 give 1, realDataType 3 or 12 give 2, anything else gives 0. The counts are
                // stored as argument 33.
                for (int i = 0; i < numberOfRegs; i++) {
                    RegisterValue rs = regs.get(i);
                    short realDataType = rs.realDataType;
                    if (realDataType == 2 || rs.displayType == 11)
                        howManyRegs[i] = 1;
                    else if (realDataType == 3 || realDataType == 12)
                        howManyRegs[i] = 2;
                    else
                        howManyRegs[i] = 0;
                }
                commandPackage.addArgument(33, howManyRegs);

                long[] addresses = new long[numberOfRegs];
                for (int i = 0; i < numberOfRegs; i++) {
                    RegisterValue rs = regs.get(i);
                    Log.d("f", "getAddress");
                    addresses[i] = rs.machineAddr;
                }

                for (int i = 0; i < numberOfRegs; i++) {
                    nextIndex = addAddress(addresses[i], message, nextIndex);
                    nextIndex = addQuantity(howManyRegs[i], message, nextIndex);
                }
                commandPackage.setNextCommandSubAction(13002);
                break;

            case 13002:
                Log.d(tag, "READ_MULTIPLE_REGISTERS_END");
                Log.d(tag, "prepareReceivedRegisterDataBundle");
                ArrayList<Integer> quantities = new ArrayList<Integer>();
                ArrayList<Long> valueBytes = new ArrayList<Long>();
                // Starting at offset 11, each register contributes a count and then that many
                // values. Positions advance by 2 for every getData read. The counts come from the
                // reply, not from argument 33.
                int bytePosition = 11;//first value byte
                ArrayList<RegisterValue> allRegs = (ArrayList<RegisterValue>) commandPackage.getArgument(32);

                int returnedSize = allRegs.size();//size
                if (returnedSize <= 0) {
                    Log.w(tag, "Device size <= 0");
                }
                for (int i = 0; i < returnedSize; i++) {
                    int readDataLength = (int) reply.getData((short) bytePosition);

                    quantities.add(readDataLength);
                    bytePosition = (short) (bytePosition + 2);//index 2 bytes more
                    for (int j = 0; j < readDataLength; j++) {
                        valueBytes.add(reply.getData((short) bytePosition));
                        bytePosition = (short) (bytePosition + 2);
                    }
                }
                Bundle registerBundle = new Bundle();

                int[] deviceIds = new int[returnedSize];
                short[] dataTypes = new short[returnedSize];
                for (int i = 0; i < returnedSize; i++) {
                    deviceIds[i] = allRegs.get(i).id;
                    dataTypes[i] = allRegs.get(i).realDataType;
                }
                registerBundle.putIntArray("deviceIds", deviceIds);
                registerBundle.putShortArray("realDataTypes", dataTypes);
                long[] registerValues = new long[returnedSize];
                //calculte new bytes, new quantiy per array
                int valueIndex = 0;
                // A count of 1 copies the word. A count of 2 combines two words: display type 11
                // treats the first as high, other types treat it as low. Example: words 1 and 2
                // give 65538 or 131073. Counts of 0 or above 2 leave 0, yet valueIndex still moves
                // past their words.
                for (int i = 0; i < returnedSize; i++) {//each device key
                    int valueCount = quantities.get(i);//quantity
                    if (valueCount == 1) {
                        registerValues[i] = valueBytes.get(valueIndex);
                    }
                    if (valueCount == 2) {
                        long combinedValue;
                        if (allRegs.get(i).displayType == 11) {
                            combinedValue = (valueBytes.get(valueIndex) * 256 * 256);
                            combinedValue += valueBytes.get((valueIndex + 1));
                            registerValues[i] = combinedValue;
                        } else {
                            combinedValue = (valueBytes.get(valueIndex));
                            combinedValue += valueBytes.get((valueIndex + 1)) * 256 * 256;
                            registerValues[i] = combinedValue;
                        }
                    }
                    valueIndex = valueIndex + valueCount;
                }
                registerBundle.putLongArray("registerValues", registerValues);
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.obj = registerBundle;
                resultStatus = 2;
                break;

            case 10001:
                Log.d(tag, "READ_DEVICE_TYPE__1");
                message[nextIndex++] = 0x67;
                message[nextIndex++] = 0x0;
                message[nextIndex++] = (short) 0x10;
                message[nextIndex++] = 0x0;
                message[nextIndex++] = 0x5;
                commandPackage.setNextCommandSubAction(10002);
                break;

            case 10002:
                Log.d(tag, "READ_DEVICE_TYPE__END");
                // Argument 12 holds the previously known type, while reply offset 13 holds the
                // state and offset 15 the current type. arg1 is 19001 if the state is not 1, 19002
                // if the type is unchanged, and 19003 otherwise.
                int lastDeviceType = (Integer) commandPackage.getArgument(12);
                int deviceState = (int) reply.getData((short) 13);//first element
                int currentDeviceType = (int) reply.getData((short) 15);
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                if (deviceState != 1)
                    receiverObj.arg1 = 19001;
                else if (currentDeviceType == lastDeviceType)
                    receiverObj.arg1 = 19002;
                else
                    receiverObj.arg1 = 19003;
                resultStatus = 2;
                break;

            // Reads the label the same way as 8004, from offsets 15 to 46, but sends it as obj
            // instead of storing it as an argument.
            case 11002:
                Log.d(tag, "LOAD_PLC_LABEL__END");
                char[] plcLabel = new char[32];
                for (int i = 0; i < 32; i++) {
                    plcLabel[i] = (char) reply.getData((short) (15 + i), 1);
                }
                receiverObj = Message.obtain(null, ((Integer) commandPackage.getArgument(0)).intValue());
                receiverObj.obj = String.valueOf(plcLabel);
                resultStatus = 2;
                break;

            // Sets status 7 and posts nothing; the returned frame holds at most the slave id.
            default:
                TextUtil.logErrorValue("Unknown Sub Action - AH Protocol:", subAction, tag);
                resultStatus = 7;
                break;

        }

        // Every posted message gets the connection key in arg2. A RemoteException is only logged,
        // and the status and frame below are still returned.
        if (receiverObj != null) {
            try {
                Log.d("Delta.CommandPackage", "getConnectionKey");
                receiverObj.arg2 = commandPackage.connectionKey;
                commandPackage.getRecvMessenger().send(receiverObj);
            } catch (RemoteException re) {
                Log.e(tag, "Send msg fail");
                Log.e(tag, "Exception: " + re.getMessage());//may communication problem
            }

        }

        resultList.add((short) resultStatus);
        resultList.add(ProtocolMessages.buildWriteMessage(message, nextIndex));
        resultList.add(commandPackage);

        return resultList;

    }

    /**
     * Decodes a multi-coil reply. The length at offset 9 is walked in steps of 3, one block per
     * step. Each block has a count read at a two-entry step, followed by that many single-width
     * values. If length / 3 equals the register count minus one, the last register is left out.
     * Example: 3 registers and length 6 give 2 blocks and 2 ids. The Bundle gets "deviceIds" and
     * "coilValues".
     */
    public final Bundle prepareCoilsBundle(ReceivedMessage reply, CommandPackage commandPackage) {
        Log.d(tag, "prepareReceivedCoilsDataBundle");
        ArrayList<Integer> quantities = new ArrayList<Integer>();
        ArrayList<Integer> valueBytes = new ArrayList<Integer>();

        ArrayList<RegisterValue> allRegs = (ArrayList<RegisterValue>) commandPackage.getArgument(32);

        int bytePosition = 11;//first value byte
        int returnedSize = allRegs.size();//size
        TextUtil.logValue("Device Size = ", returnedSize, tag);
        if (returnedSize <= 0) {
            Log.w(tag, "Device size <= 0");
        }
        int totalByteLength = (int) reply.getData((short) 9);
        if ((totalByteLength / 3) == (returnedSize - 1)) {
            Log.i(tag, "Remove Extra Device");
            returnedSize = returnedSize - 1;
        }
        TextUtil.logValue("totalByteLength = ", totalByteLength, tag);
        Log.d(tag, "position = " + bytePosition);
        for (int i = 0; totalByteLength > i; i = i + 3) {
            int readDataLength = (int) reply.getData((short) bytePosition);

            quantities.add(readDataLength);
            bytePosition = (short) (bytePosition + 2);
            for (int j = 0; j < readDataLength; j++) {
                valueBytes.add((int) reply.getData((short) bytePosition, 1));
                bytePosition = (short) (bytePosition + 1);
            }
        }
        Bundle data = new Bundle();
        int[] deviceIds = new int[returnedSize];
        for (int i = 0; i < returnedSize; i++) {
            deviceIds[i] = allRegs.get(i).id;
        }
        data.putIntArray("deviceIds", deviceIds);
        Log.d(tag, "byteCounts.size() = " + quantities.size());
        int totalNumber = 0;
        for (int k = 0; k < quantities.size(); k++) {
            totalNumber = totalNumber + quantities.get(k);
        }

        // The array is sized to the sum of all block counts. Coil k of block i takes bit k % 8 of
        // value valueBytes[k / 8 + i]. The loop stops when that index passes the end, so unfilled
        // entries stay false.
        boolean[] coilValues = new boolean[totalNumber];//each coil = 1 bit
        int n = 0;
        for (int i = 0; i < returnedSize && i < quantities.size(); i++) {//each device key
            TextUtil.logValue("i = ", i, tag);

            for (int k = 0; k < quantities.get(i); k++) {
                Log.d(tag, "j = " + k);
                int valuePosition = k / 8 + i;
                if (valuePosition >= valueBytes.size()) {
                    break;
                }
                int originalNumber = valueBytes.get(valuePosition);
                coilValues[n] = AppState.getBitValue(originalNumber, k % 8);
                n++;
            }
        }
        data.putBooleanArray("coilValues", coilValues);
        return data;
    }

    /**
     * The header minimum is 2 for type 22, 3 in LE mode for types other than 33, and 9 otherwise.
     * Final read steps need one past the highest entry they read: 2002 reads entry 13 (needs 14),
     * 1002 reads entry 14 (needs 15), and 6002 reads entry 16 (needs 17).
     */
    private static int minimumResponseLength(short deviceType, int subAction) {
        int headerLength;
        if (deviceType == 22) {
            headerLength = 2;
        } else if (deviceType != 33 && AppSettings.getInstance().isLeMode()) {
            headerLength = 3;
        } else {
            headerLength = 9;
        }
        switch (subAction) {
            case 2002:
                return Math.max(headerLength, 14);
            case 1002:
                return Math.max(headerLength, 15);
            case 6002:
                return Math.max(headerLength, 17);
            default:
                return headerLength;
        }
    }

    /**
     * Writes the four entries longToHexBytes returns, in that order, and returns the index after
     * them. Callers must keep the returned value as their new nextIndex.
     */
    public final int addAddress(long addressBit, short[] message, int nextIndex) {
        Log.d(tag, "addAddress");
        ArrayList<Short> shortBytes = DataConverter.longToHexBytes(addressBit, 4);
        message[nextIndex++] = shortBytes.get(0);
        message[nextIndex++] = shortBytes.get(1);
        message[nextIndex++] = shortBytes.get(2);
        message[nextIndex++] = shortBytes.get(3);
        return nextIndex;
    }

    /**
     * Same as addAddress, but writes a two-entry field.
     */
    public final int addQuantity(int quantity, short[] message, int nextIndex) {
        Log.d(tag, "addQuantity");
        ArrayList<Short> shortBytes = DataConverter.longToHexBytes(quantity, 2);
        message[nextIndex++] = shortBytes.get(0);
        message[nextIndex++] = shortBytes.get(1);
        return nextIndex;
    }

    /**
     * Reads fixed reply offsets into arguments. Offset 11 is the type (argument 11) and offsets
     * 13–14 the version (argument 20). Offset 15 is argument 13. Offsets 19/21, 23/25 and 27/29
     * hold the SER, DST and SCROM pairs (arguments 21, 23, 22). Offsets 65 and 66 are flags
     * (arguments 25, 24) and offset 87 is the size (argument 26). The two four-byte groups at 91
     * and 95 go to arguments 5 and 6.
     */
    public final CommandPackage analyseSystemData(ReceivedMessage reply, CommandPackage commandPackage) {

        Log.d(tag, "analyseSystemData");
        short systemIndex = (short) 11;
        int dType = (int) reply.getData(systemIndex);
        commandPackage.addArgument(11, dType);

        systemIndex += 2;
        // Each version byte is split into digits by /16 and %16, and the two parts are
        // concatenated. Example: 0x12 and 0x34 give "1.2" + "3.4" = "1.23.4".
        String version = String.valueOf(reply.getData(systemIndex, 1) / 16) + "." + String.valueOf(reply.getData(systemIndex, 1) % 16);
        systemIndex += 1;
        String versionLow = String.valueOf(reply.getData(systemIndex, 1) / 16) + "." + String.valueOf(reply.getData(systemIndex, 1) % 16);
        version = version + versionLow;
        commandPackage.addArgument(20, version);
        systemIndex += 1;

        int pulseInIOTotal = (int) reply.getData(systemIndex);
        commandPackage.addArgument(13, pulseInIOTotal);
        systemIndex += 4;

        String modbusAddressSER = String.valueOf(reply.getData(systemIndex));
        systemIndex += 2;
        modbusAddressSER += "." + String.valueOf(reply.getData(systemIndex));
        commandPackage.addArgument(21, modbusAddressSER);
        systemIndex += 2;

        String modbusAddressDST = String.valueOf(reply.getData(systemIndex));
        systemIndex += 2;
        modbusAddressDST += "." + String.valueOf(reply.getData(systemIndex));
        commandPackage.addArgument(23, modbusAddressDST);

        systemIndex += 2;
        String modbusAddressSCROM = String.valueOf(reply.getData(systemIndex));
        systemIndex += 2;
        modbusAddressSCROM += "." + String.valueOf(reply.getData(systemIndex));
        commandPackage.addArgument(22, modbusAddressSCROM);

        systemIndex = 65;
        boolean isExternalPowerOn = (short) reply.getData(systemIndex, 1) != 0;
        commandPackage.addArgument(25, isExternalPowerOn);

        systemIndex += 1;
        boolean isSDIFalling = (short) reply.getData(systemIndex, 1) != 0;
        commandPackage.addArgument(24, isSDIFalling);

        systemIndex = 87;
        int maxSize = (int) reply.getData(systemIndex);
        // Example: a stored 64 becomes 65536.
        maxSize = maxSize * 1024;
        commandPackage.addArgument(26, maxSize);

        systemIndex += 4;
        long mac1 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac2 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac3 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac4 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long longMac = 0;
        // The bytes are combined high to low. All 0xFF gives 0; a nonzero result is multiplied by
        // 4 and then has 64 added. Example: 0, 0, 0, 1 gives 68.
        if (mac1 == 0xFF && mac2 == 0xFF && mac3 == 0xFF && mac4 == 0xFF) {
            // left at 0 when all bytes are 0xFF
        } else {
            longMac = mac1 * 256 * 256 * 256 + mac2 * 256 * 256 + mac3 * 256 + mac4;
            if (longMac != 0) {
                longMac = longMac * 4;
                longMac = longMac + 64;
            }
        }
        commandPackage.addArgument(5, longMac);

        long mac5 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac6 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac7 = reply.getData(systemIndex, 1);
        systemIndex += 1;
        long mac8 = reply.getData(systemIndex, 1);
        long longMac2 = 0;
        // Same combining as the first group, but a nonzero result only has 32 added. Example: 0,
        // 0, 1, 0 gives 256 + 32 = 288.
        if (mac5 == 0xFF && mac6 == 0xFF && mac7 == 0xFF && mac8 == 0xFF) {
            // left at 0 when all bytes are 0xFF
        } else {
            longMac2 = mac5 * 256 * 256 * 256 + mac6 * 256 * 256 + mac7 * 256 + mac8;
            if (longMac2 != 0)
                longMac2 = longMac2 + 32;
        }

        commandPackage.addArgument(6, longMac2);

        return commandPackage;

    }


}
