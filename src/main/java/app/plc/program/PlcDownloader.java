package app.plc.program;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.comm.ReceiverState;
import app.device.DataConverter;
import app.device.ProtocolMessages;
import app.history.BaseConnectActivity;
import app.settings.AppSettings;
import app.settings.PlcSettings;

public class PlcDownloader extends FrameCodec
{
    public static PlcDownloader instance;
    public ProgramReader program;
    public ExtendedProgramData plcInfo;
    public ReceiverState plcCommInfo;
    public int sentMessageType;
    public byte[] sentMessage;
    public byte[] receivedMessage;
    public boolean exceptionReceived;
    public byte deviceAddress;
    public int startPosition;
    public int chunkSize;
    public short blockSize;
    public int totalMessages;
    public int messagesSent;
    public int requestedStatus;
    public boolean plcStopped;
    public boolean skipPassword;
    public boolean continueAfterSourceCode;
    public byte[] downloadAccessCode;
    public boolean accessCodeGranted;
    public boolean isExecutionCode;
    public boolean isSourceCode;
    public boolean isPositionPlanningData;
    public boolean projectPasswordTried;
    public boolean savedPasswordTried;
    public boolean parameterWriteCompleted = false;

    public final byte[] buildProgramMessage(byte[] accessCode, int area, int offset, short size, ProgramReader reader) {
        Log.d("a", "getWriteProgramMessage");
        byte[] message = new byte[area != 2 ? area != 3 ? area != 5 ? size + 10 : 8 : 6 : 4];
        System.arraycopy(accessCode, 0, message, 0, 2);
        byte[] areaCode;
        switch (area) {
            case 0:
                areaCode = FrameCodec.AreaCode.executionCode;
                break;
            case 1:
                areaCode = FrameCodec.AreaCode.sourceCode;
                break;
            case 2:
                areaCode = FrameCodec.AreaCode.confirm;
                break;
            case 3:
                areaCode = FrameCodec.AreaCode.checksum;
                break;
            case 5:
                areaCode = FrameCodec.AreaCode.executionChecksum;
                break;
            case 1280:
                areaCode = FrameCodec.AreaCode.positionPlanning;
                break;
            default:
                areaCode = null;
                break;
        }

        if (areaCode != null) {
            System.arraycopy(areaCode, 0, message, 2, 2);
        }

        if (area != 2) {
            long sum = 0L;
            if (area == 3) {
                byte[] checksumBytes = new byte[2];
                if (this.isSourceCode) {
                    byte[] sourceCode = reader.sourceCode;
                    int sourceSize = reader.sourceLength;
                    for (int index = 0; index < sourceSize; ++index) {
                        sum += sourceCode[index] & 255;
                    }

                    // two's complement of the 16-bit byte sum
                    short sourceChecksum = (short) (~(sum & 65535L) + 1L);
                    Log.d("ASDownloadUtility", "source checksum: " + sourceChecksum);
                    checksumBytes = this.encodeShort(sourceChecksum);
                } else if (this.isExecutionCode) {
                    checksumBytes = this.checksum(reader.executionCode, 0);
                } else if (this.isPositionPlanningData) {
                    checksumBytes = this.checksum(reader.planningData, 8);
                }

                System.arraycopy(checksumBytes, 0, message, 4, 2);
            } else if (area == 5) {
                byte[] checksumBytes = new byte[4];
                if (this.isExecutionCode) {
                    byte[] executionCode = reader.executionCode;
                    int checksumValue = 0;
                    for (int index = 0; index < executionCode.length / 4; ++index) {
                        checksumValue += executionCode[index] ^ index;
                    }

                    checksumBytes = this.encodeInt(checksumValue);
                } else {
                    Log.e("a", "New Checksum Branch Not Handled");
                }

                System.arraycopy(checksumBytes, 0, message, 4, 4);
            } else {
                System.arraycopy(this.encodeIntBigEndian(area == 1280 ? offset - 8 : offset), 0, message, 4, 4);
                System.arraycopy(this.encodeShort(size), 0, message, 8, 2);
                if (area == 0) {
                    System.arraycopy(reader.executionCode, offset, message, 10, size);
                } else if (area == 1) {
                    byte[] sourceCode = reader.sourceCode;
                    System.arraycopy(sourceCode, offset, message, 10, size);
                    if (offset == 0) {
                        // the first block carries a header that is patched in the message and in the source copy
                        System.arraycopy(this.encodeInt(164), 0, message, 194, 4);
                        System.arraycopy(this.encodeInt(164), 0, sourceCode, 184, 4);
                        byte[] firstZeros = new byte[4];
                        System.arraycopy(firstZeros, 0, message, 198, 4);
                        System.arraycopy(firstZeros, 0, sourceCode, 188, 4);
                        byte[] secondZeros = new byte[4];
                        System.arraycopy(secondZeros, 0, message, 202, 4);
                        System.arraycopy(secondZeros, 0, sourceCode, 192, 4);
                        reader.sourceCode = sourceCode;
                        int sourceSize = reader.sourceLength;
                        for (int index = 32; index < sourceSize; ++index) {
                            sum += sourceCode[index] & 255;
                        }

                        System.arraycopy(this.encodeShort((short) (~(sum & 65535L) + 1L)), 0, message, 22, 2);
                    }
                } else if (area == 1280) {
                    System.arraycopy(reader.planningData, offset, message, 10, size);
                }
            }
        }

        return message;
    }

    public final void sendWriteCompletionCheck() {
        Log.d("a", "isProgramWrittenCompletely");
        this.addTotalMessages(1);
        this.sentMessageType = 20;
        int model = plcInfo.model;
        int firmware = plcInfo.version;
        boolean oldFirmware = model >= 57344 && model <= 57351
                ? firmware < 10510
                : model >= 57352 && model <= 57360 && firmware < 10010;
        byte[] data;
        if (!oldFirmware && !this.isSourceCode && !this.isPositionPlanningData) {
            data = this.buildProgramMessage(this.downloadAccessCode, 5,
                    this.startPosition, this.blockSize, this.program);
        } else {
            data = this.buildProgramMessage(this.downloadAccessCode, 3,
                    this.startPosition, this.blockSize, this.program);
        }

        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 18, data);
    }

    public final void sendMessage(byte deviceAddress, byte functionCode, byte subFunction, byte[] data) {
        this.updateDownloadProgress();
        byte[] message = new byte[1023];
        message[0] = deviceAddress;
        message[1] = functionCode;
        message[2] = subFunction;
        short dataLength;
        if (data != null) {
            dataLength = (short) data.length;
        } else {
            dataLength = 0;
        }

        System.arraycopy(this.encodeShort(dataLength), 0, message, 3, 2);
        int messageLength = 5;
        if (subFunction != 41) {
            if (data != null) {
                System.arraycopy(data, 0, message, 5, data.length);
                messageLength = data.length + 5;
            } else {
                message = null;
                Log.e("a", "message is null");
            }
        }

        this.sentMessage = message != null ? ProtocolMessages.buildMessageBytes(message, messageLength) : message;
    }

    public final void releaseDownloadAccessCode() {
        Log.d("a", "releaseDownloadAccessCode");
        this.addTotalMessages(1);
        if (this.accessCodeGranted) {
            this.addTotalMessages(1);
        }

        this.sentMessageType = 10;
        byte[] accessCode = this.buildAccessCode(1);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 40, accessCode);
    }

    public final void releaseAccessCodeAfterDownload() {
        Log.d("a", "releaseDownloadAccessCodeAfterDownload");
        this.sentMessageType = 999;
        this.startPosition = 0;
        this.chunkSize = 224;
        byte[] accessCode = this.buildAccessCode(1);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 40, accessCode);
    }

    public final void requestChangePlcStatus(int status) {
        Log.d("a", "requestChangePLC_RunningStatus");
        this.sentMessageType = 8;
        this.requestedStatus = status;
        byte[] content = new byte[6];
        content[0] = 0;
        content[1] = (byte) status;
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 36, content);
    }

    public final void sendInitMessage() {
        this.sentMessageType = 1;
        byte[] content = new byte[]{-1, -1, 0, 0, 4, 0, 0, 16};
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 33, content);
    }

    public void resetState() {
        this.sentMessageType = -1;
        this.plcStopped = false;
        this.accessCodeGranted = false;
        this.skipPassword = false;
        this.isSourceCode = false;
        this.isExecutionCode = true;
        this.isPositionPlanningData = false;
        this.continueAfterSourceCode = false;
        this.projectPasswordTried = false;
        this.savedPasswordTried = false;
        this.parameterWriteCompleted = false;
        this.receivedMessage = null;
        this.downloadAccessCode = new byte[2];
        this.plcInfo = new ExtendedProgramData();
        this.plcCommInfo = new ReceiverState();
        this.exceptionReceived = false;
        this.sentMessage = null;
        this.messagesSent = -1;
        this.totalMessages = 0;
    }

    public final void broadcastDeviceError(byte[] errorResponse) {
        Message errorMsg = new Message();
        errorMsg.arg1 = 2;
        if (this.sentMessageType == 3) {
            if (this.projectPasswordTried) {
                this.projectPasswordTried = false;
            }

            if (this.savedPasswordTried) {
                this.savedPasswordTried = false;
            }

            if (errorResponse[0] != 117 || errorResponse[1] != 126) {
                errorMsg.what = errorResponse[0];
                errorMsg.arg2 = errorResponse[1];
            } else {
                errorMsg.arg1 = 1;
                errorMsg.what = 26;
            }
        } else if (this.sentMessageType != 2) {
            errorMsg.what = errorResponse[0];
            errorMsg.arg2 = errorResponse[1];
        } else if (errorResponse[0] != -121 || errorResponse[1] != 1) {
            errorMsg.what = errorResponse[0];
            errorMsg.arg2 = errorResponse[1];
        } else {
            errorMsg.arg1 = 1;
            errorMsg.what = 9;
        }

        Intent errorIntent = new Intent();
        errorIntent.setAction("asDownloadError");
        errorIntent.putExtra("errorCode", 2);
        errorIntent.putExtra("exceptionCode", errorMsg);
        LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(errorIntent);
    }

    public void receiveMessage(byte[] data, int length) {
        if (BaseConnectActivity.protocolMode == 22) {
            int messageLength = length - 6;
            this.receivedMessage = new byte[messageLength];
            System.arraycopy(data, 6, this.receivedMessage, 0, messageLength);
        } else {
            int messageLength = length - 5;
            byte[] hexChars = new byte[messageLength];
            System.arraycopy(data, 1, hexChars, 0, messageLength);
            this.receivedMessage = DataConverter.hexBytesToBytes(hexChars);
        }

        this.handleResponseError(this.receivedMessage);
    }

    public final void broadcastProgress(int percentage) {
        Log.d("a", "showProgress");
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.delta.download.percentage");
        progressIntent.putExtra("Percentage", percentage);
        LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(progressIntent);
    }

    public final void startWritingDeviceC() {
        DeviceArea deviceC = this.program.cDevice;
        if (!deviceC.valid) {
            this.startWritingDeviceHC();
        } else {
            this.sentMessageType = 282;
            this.startPosition = 0;
            int size = this.chunkSize = Math.min(deviceC.length, 224);
            this.writeDeviceC(this.program.cDevice, this.startPosition, size);
        }
    }

    public final void startWritingDeviceD() {
        Log.d("a", "startWritingDeviceD");
        DeviceArea deviceD = this.program.dDevice;
        if (!deviceD.valid) {
            this.startWritingDeviceC();
        } else {
            this.sentMessageType = 281;
            this.startPosition = 0;
            int size = this.chunkSize = Math.min(224, deviceD.length);
            this.writeDeviceD(this.program.dDevice, this.startPosition, size);
        }
    }

    public final void startWritingDeviceFR(DeviceArea deviceFR) {
        Log.d("a", "startWritingDeviceFR");
        if (!this.program.frDevice.valid) {
            this.releaseAccessCodeAfterDownload();
        } else {
            this.sentMessageType = 284;
            this.startPosition = 0;
            int size = this.chunkSize = Math.min(192, deviceFR.length);
            this.writeDeviceFR(this.startPosition, size, deviceFR);
        }
    }

    public final void startWritingDeviceHC() {
        ProgramReader reader = this.program;
        DeviceArea deviceHC = reader.hcDevice;
        if (!deviceHC.valid) {
            this.startWritingDeviceFR(reader.frDevice);
        } else {
            this.startPosition = 0;
            int size = this.chunkSize = Math.min(deviceHC.length, 224);
            this.writeDeviceHC(this.program.hcDevice, this.startPosition, size);
        }
    }

    public final void startWritingDeviceM() {
        Log.d("a", "startWritingDeviceM");
        DeviceArea deviceM = this.program.mDevice;
        if (!deviceM.valid) {
            this.startWritingDeviceD();
        } else {
            this.sentMessageType = 280;
            this.startPosition = 0;
            int size = this.chunkSize = Math.min(224, deviceM.length);
            this.writeDeviceM(this.program.mDevice, this.startPosition, size);
        }
    }

    public final void updateDownloadProgress() {
        int sent = ++this.messagesSent;
        int percentage = sent * 100 / this.totalMessages;
        Log.d("a", "updateDownloadProgress, percentage: " + percentage + ", number of messages sent: "
                + sent + ", total number of messages: " + this.totalMessages);
        this.broadcastProgress(this.sentMessageType == -1 && percentage >= 100 ? 99 : percentage);
    }

    public final void writeDeviceC(DeviceArea device, int offset, int size) {
        Log.d("a", "writeDeviceC");
        byte[] content = this.buildFrame(2, offset, size, device.data);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 4, content);
    }

    public final void writeDeviceD(DeviceArea device, int offset, int size) {
        Log.d("a", "writeDeviceD");
        byte[] content = this.buildFrame(1, offset, size, device.data);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 4, content);
    }

    public final void writeDeviceHC(DeviceArea device, int offset, int size) {
        Log.d("a", "writeDeviceHC");
        this.sentMessageType = 283;
        byte[] content = this.buildFrame(3, offset, size, device.data);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 4, content);
    }

    public final void writeDeviceM(DeviceArea device, int offset, int size) {
        Log.d("a", "writeDeviceM");
        byte[] deviceBits = device.data;
        byte[] content = new byte[size + 8];
        // offset counts bytes of the area; the address counts its bits
        System.arraycopy(this.encodeIntBigEndian(this.addressOffset(0, offset * 8)), 0, content, 0, 4);
        System.arraycopy(this.encodeShort((short) (size * 8)), 0, content, 4, 2);
        System.arraycopy(this.encodeShort((short) size), 0, content, 6, 2);
        System.arraycopy(deviceBits, offset, content, 8, size);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 3, content);
    }

    public final void writeExecutionCode() {
        Log.d("a", "writeExecutionCode");
        this.sentMessageType = 12;
        byte[] content = this.buildProgramMessage(this.downloadAccessCode, 0,
                this.startPosition, this.blockSize, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 18, content);
    }

    public final void writeDeviceFR(int offset, int size, DeviceArea device) {
        byte[] addressBytes = this.encodeShort((short) (offset / 2));
        int contentLength = size + 4;
        byte[] content = new byte[contentLength];
        content[0] = 0;
        System.arraycopy(addressBytes, 0, content, 1, 2);
        content[3] = (byte) (size / 2);
        int position = 4;
        // each word is sent with its two bytes swapped
        for (int index = 0; index < size; index += 2) {
            byte[] deviceWords = device.data;
            content[position++] = deviceWords[offset + 1 + index];
            content[position++] = deviceWords[offset + index];
        }

        this.updateDownloadProgress();
        byte[] message = new byte[1023];
        message[0] = this.deviceAddress;
        message[1] = 100;
        message[2] = 1;
        message[3] = 17;
        int messageLength = 5;
        message[4] = (byte) (contentLength & 255);
        if (contentLength > 0) {
            System.arraycopy(content, 0, message, 5, contentLength);
            messageLength = 5 + contentLength;
        }

        this.sentMessage = ProtocolMessages.buildMessageBytes(message, messageLength);
    }

    public final void writeI_LinkCOM1() {
        Log.d("a", "writeI_LinkCOM1");
        this.sentMessageType = 48;
        byte[] content = this.buildParameterMessage(this.downloadAccessCode, 530,
                this.startPosition,
                this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 34, content);
    }

    public final void writeI_LinkCOM2(int offset) {
        Log.d("a", "writeI_LinkCOM2");
        this.sentMessageType = 49;
        byte[] content = this.buildParameterMessage(this.downloadAccessCode, 531,
                offset,
                this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 34, content);
    }

    public final void writeI_LinkEthernet(int offset, ProgramReader reader) {
        Log.d("a", "writeI_LinkEthernet");
        this.sentMessageType = 50;
        byte[] content = this.buildParameterMessage(this.downloadAccessCode, 548,
                offset, reader);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 34, content);
    }

    public final void writeModuleData() {
        Log.d("a", "writeModuleData");
        this.sentMessageType = 34;
        short moduleSize = this.blockSize = (short) (this.program.ioModules.get(0).length - 2);
        Log.d("a", "getIO_ConfigData");
        int configLength = moduleSize - 2;
        byte[] metadata = new byte[configLength];
        System.arraycopy(this.program.ioModules.get(0).data, 2, metadata, 0, configLength);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 87, metadata);
    }

    public final void writePlcSetup() {
        Log.d("a", "writePLC_Setup");
        this.sentMessageType = 4;
        byte[] content = this.buildParameterMessage(this.downloadAccessCode, 256,
                this.startPosition, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 34, content);
    }

    public final byte[] buildParameterMessage(byte[] accessCode, int parameterId, int offset, ProgramReader reader) {
        Log.d("a", "writeParameter");
        byte[] message;
        if (parameterId == 3) {
            message = new byte[4];
            System.arraycopy(accessCode, 0, message, 0, 2);
            System.arraycopy(this.statusBytes(parameterId), 0, message, 2, 2);
        } else {
            Log.d("a", "getParameterSize");
            int availableSize;
            if (parameterId != 256) {
                ProgramData.LinkSettings linkSettings;
                if (parameterId != 548) {
                    if (parameterId != 530) {
                        if (parameterId != 531) {
                            availableSize = -1;
                        } else {
                            linkSettings = reader.iLinkCom2;
                            availableSize = linkSettings.length;
                        }
                    } else {
                        linkSettings = reader.iLinkCom1;
                        availableSize = linkSettings.length;
                    }
                } else {
                    linkSettings = reader.iLinkEthernet;
                    availableSize = linkSettings.length;
                }
            } else {
                availableSize = reader.plcParameters.get(0).length - 8;
            }

            this.blockSize = (short) Math.min(224, availableSize - offset);
            if (this.blockSize < 0) {
                Log.e("a", "Could not get correct Parameter Size");
            }

            message = new byte[this.blockSize + 10];
            System.arraycopy(accessCode, 0, message, 0, 2);
            System.arraycopy(this.statusBytes(parameterId), 0, message, 2, 2);

            Log.d("a", "getBeginningWords");
            byte[] beginningWords = new byte[4];
            byte[] addressBytes = new byte[4];
            int baseAddress;
            if (parameterId != 256) {
                if (parameterId != 548) {
                    if (parameterId != 530) {
                        if (parameterId == 531) {
                            baseAddress = offset / 2 + 28672;
                            addressBytes = this.encodeIntBigEndian(baseAddress);
                        }
                    } else {
                        baseAddress = offset / 2 + 24576;
                        addressBytes = this.encodeIntBigEndian(baseAddress);
                    }
                } else {
                    baseAddress = offset / 2 + 33728;
                    addressBytes = this.encodeIntBigEndian(baseAddress);
                }
            } else {
                System.arraycopy(reader.plcParameters.get(0).data, 0, beginningWords, 0, 4);
                byte[] offsetBytes = this.encodeIntBigEndian(offset / 2);

                // byte-wise sum from the low byte up, each carry into the next byte
                int carry = 0;
                for (int index = 3; index >= 0; --index) {
                    int byteSum = (beginningWords[index] & 255) + (offsetBytes[index] & 255) + carry;
                    addressBytes[index] = (byte) byteSum;
                    carry = byteSum >> 8;
                }
            }

            System.arraycopy(addressBytes, 0, message, 4, 4);
            System.arraycopy(this.encodeShort((short) (this.blockSize / 2)), 0, message, 8, 2);
            if (parameterId != 256) {
                if (parameterId != 548) {
                    if (parameterId != 530) {
                        if (parameterId != 531) {
                            message = null;
                        } else {
                            System.arraycopy(reader.iLinkCom2.data, offset, message, 10, this.blockSize);
                        }
                    } else {
                        System.arraycopy(reader.iLinkCom1.data, offset, message, 10, this.blockSize);
                    }
                } else {
                    System.arraycopy(reader.iLinkEthernet.data, offset, message, 10, this.blockSize);
                }
            } else {
                System.arraycopy(reader.plcParameters.get(0).data, offset + 6, message, 10, this.blockSize);
            }
        }

        return message;
    }

    private void completeWritingParameter() {
        Log.d("a", "completeWritingParameter");
        this.addTotalMessages(1);
        this.sentMessageType = 51;
        byte[] content = this.buildParameterMessage(this.downloadAccessCode, 3, 0, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 34, content);
    }

    private void plcPasswordSetting() {
        Log.d("a", "plcPasswordSetting");
        this.addTotalMessages(1);
        this.sentMessageType = 5;
        byte[] password = new byte[20];
        ProgramReader reader = this.program;
        password[0] = reader.hasPassword ? (byte) 1 : (byte) 0;
        password[1] = reader.passwordMode;
        password[2] = 0;
        password[3] = (byte) reader.flags;
        char[] projectPassword = reader.password;
        byte[] passwordBytes = new byte[projectPassword.length];

        for (int index = 0; index < projectPassword.length; ++index) {
            passwordBytes[index] = (byte) projectPassword[index];
        }

        System.arraycopy(passwordBytes, 0, password, 4, 16);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 113, password);
    }

    public final void writePositionPlanningData(int totalSize) {
        Log.d("a", "writePositionPlanningData");
        this.sentMessageType = 950;
        short size = this.blockSize = (short) Math.min(224, totalSize);
        byte[] content = this.buildProgramMessage(this.downloadAccessCode, 1280,
                this.startPosition, size, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 18, content);
    }

    public final void writeSourceCode() {
        Log.d("a", "writeSourceCode");
        this.sentMessageType = 11;
        byte[] content = this.buildProgramMessage(this.downloadAccessCode, 1,
                this.startPosition, this.blockSize, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 18, content);
    }

    public final void afterSourceCodeDownload() {
        Log.d("a", "afterSourceCodeDownload");
        this.startPosition = 8;
        int planningSize = this.program.planningLength;
        if (planningSize > 0) {
            this.writePositionPlanningData(planningSize - 8);
        } else {
            this.sendWriteCompletionCheck();
        }
    }

    public void broadcastDownloadingError(int errorCode) {
        Log.d("a", "broadcastDownloadingError, errorCode: " + errorCode);
        Intent errorIntent = new Intent();
        errorIntent.setAction("asDownloadError");
        errorIntent.putExtra("errorCode", errorCode);
        LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(errorIntent);
        if (errorCode != 27 && errorCode != 28 && errorCode != 29 && errorCode != 30) {
            this.finishDownload();
        }
    }

    public final void broadcastActionAndFinish(String action) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(action);
        LocalBroadcastManager.getInstance(AppSettings.getInstance().context).sendBroadcast(statusIntent);
        this.finishDownload();
    }

    public final void processResponse() {
        switch (this.sentMessageType) {
            case 0: {
                Log.d("a", "readReceivedSystemData");
                plcInfo.model = this.readUnsigned(this.receivedMessage, 5, 2, true);
                plcInfo.version = (short) this.readUnsigned(this.receivedMessage, 7, 2, true);
                int appModel = AppSettings.getInstance().deviceType;
                String action;
                if (appModel == this.plcInfo.model && appModel == this.program.model) {
                    this.plcInfo.idEnabled = this.receivedMessage[59] != 0;
                    this.plcInfo.flags = this.receivedMessage[60];
                    this.plcInfo.hasPassword = this.receivedMessage[61] != 0;
                    this.plcInfo.passwordMode = (byte) this.readShort(this.receivedMessage, 62, 1);
                    if (this.readUnsigned(this.receivedMessage, 9, 2, true) == 0) {
                        this.sendInitMessage();
                        return;
                    }

                    if (PlcSettings.getInstance().stopPlc) {
                        this.addTotalMessages(1);
                        if (PlcSettings.getInstance().recoverPlcState) {
                            this.addTotalMessages(1);
                        }

                        this.requestChangePlcStatus(2);
                        return;
                    }

                    action = "plc.state.running";
                } else {
                    action = "plc.type.different";
                }

                this.broadcastActionAndFinish(action);
                break;
            }
            case 1: {
                Log.d("a", "readReceivedLabelName");
                boolean projectIdEnabled = this.program.idEnabled;
                boolean plcIdEnabled = this.plcInfo.idEnabled;
                if (projectIdEnabled == plcIdEnabled) {
                    if (plcIdEnabled) {
                        this.compareId();
                    } else if (this.plcInfo.isPasswordProtected()) {
                        this.comparePassword();
                    } else {
                        this.getDownloadAccessCode();
                    }
                } else {
                    this.broadcastActionAndFinish("ids.don't.match");
                }
                break;
            }
            case 2: {
                Log.d("a", "afterComparingID");
                if (!this.plcInfo.isPasswordProtected()) {
                    char[] projectPassword = this.program.password;
                    if (projectPassword == null) {
                        this.releaseDownloadAccessCode();
                        return;
                    }

                    // decoded project password; its second character decides whether the password is compared
                    char[] decoded = new char[16];
                    for (int index = 0; index < 16; ++index) {
                        decoded[index] = (char) ~(projectPassword[index] + index + 1);
                    }

                    if (decoded[1] != '\u0001' && decoded[1] != '\u0010') {
                        this.releaseDownloadAccessCode();
                        return;
                    }
                }

                this.comparePassword();
                break;
            }
            case 3:
                Log.d("a", "afterComparingPassword");
                if (this.projectPasswordTried) {
                    this.projectPasswordTried = false;
                }

                if (this.savedPasswordTried) {
                    this.savedPasswordTried = false;
                }

                if (this.accessCodeGranted) {
                    this.releaseDownloadAccessCode();
                } else {
                    this.getDownloadAccessCode();
                }
                break;
            case 4:
                Log.d("a", "afterWritingPLC_Setup");
                this.startPosition += this.blockSize;
                if (this.program.plcParameters.get(0).length - 8 <= this.startPosition) {
                    this.program.plcParameters.remove(0);
                    this.startPosition = 0;
                    if (this.program.plcParameters.size() <= 0) {
                        this.writeModuleData();
                        return;
                    }
                }

                this.writePlcSetup();
                break;
            case 5:
                this.parameterWriteCompleted = false;
                Log.d("a", "afterPLC_PasswordSetting");
                this.startWritingDeviceM();
                break;
            case 8:
                Log.d("a", "afterChangingPLC_RunningStatus");
                if (this.requestedStatus == 2) {
                    this.plcStopped = true;
                    this.sendInitMessage();
                } else if (this.requestedStatus == 1) {
                    this.updateDownloadProgress();
                    this.finishDownload();
                } else {
                    Log.d("a", "afterChangingPLC_RunningStatus, unhandled status");
                }
                break;
            case 9:
                Log.d("a", "afterGettingDownloadAccessCode");
                this.accessCodeGranted = true;
                System.arraycopy(this.receivedMessage, 5, this.downloadAccessCode, 0, 2);
                this.startPosition = 0;
                if (this.isSourceCode) {
                    if (this.program.sourceLength > 32) {
                        this.blockSize = (short) Math.min(224, this.program.sourceLength);
                        this.writeSourceCode();
                    } else {
                        Log.d("a", "No Source Code to Write");
                    }
                } else if (this.isExecutionCode) {
                    this.blockSize = (short) Math.min(224, this.program.executionLength);
                    this.writeExecutionCode();
                } else if (this.continueAfterSourceCode) {
                    this.continueAfterSourceCode = false;
                    this.afterSourceCodeDownload();
                } else if (this.isPositionPlanningData) {
                    this.startPosition = 8;
                    int planningSize = this.program.planningLength;
                    if (planningSize > 0) {
                        this.writePositionPlanningData(planningSize - 8);
                    } else {
                        this.sendWriteCompletionCheck();
                    }
                } else {
                    this.writePlcSetup();
                }
                break;
            case 10:
                Log.d("a", "afterReleasingDownloadAccessCode");
                this.accessCodeGranted = false;
                this.getDownloadAccessCode();
                break;
            case 11:
                Log.d("a", "afterWritingSourceCode");
                this.startPosition += this.blockSize;
                if (this.program.sourceLength > this.startPosition) {
                    this.blockSize = (short) Math.min(224, this.program.sourceLength
                            - this.startPosition);
                    this.writeSourceCode();
                } else {
                    this.sendWriteCompletionCheck();
                }
                break;
            case 12:
                Log.d("a", "afterWritingExecutionCode");
                this.startPosition += this.blockSize;
                if (this.program.executionLength > this.startPosition) {
                    this.blockSize = (short) Math.min(224, this.program.executionLength
                            - this.startPosition);
                    this.writeExecutionCode();
                } else {
                    this.sendWriteCompletionCheck();
                }
                break;
            case 20:
                this.confirmProgramWasWritten();
                break;
            case 21:
                Log.d("a", "afterConfirmingProgramHasBeenWritten");
                if (this.readShort(this.receivedMessage, 3, 2) != 0) {
                    int writtenDataSize = this.readUnsigned(this.receivedMessage, 5, 4, true) * 2;
                    if (this.isSourceCode) {
                        if (this.program.sourceLength - writtenDataSize <= 4) {
                            if (this.plcInfo.idEnabled) {
                                this.continueAfterSourceCode = true;
                                this.compareId();
                            } else if (this.plcInfo.isPasswordProtected()) {
                                this.continueAfterSourceCode = true;
                                this.comparePassword();
                            } else {
                                this.afterSourceCodeDownload();
                            }

                            if (this.program.planningLength > 0) {
                                this.isPositionPlanningData = true;
                            }

                            this.isSourceCode = false;
                            this.isExecutionCode = false;
                            return;
                        }
                    } else if (!this.isExecutionCode) {
                        if (!this.isPositionPlanningData) {
                            // no position planning data: the setup follows the source code
                            this.startPosition = 0;
                            this.writePlcSetup();
                            return;
                        }

                        if (this.program.planningLength - writtenDataSize <= 8) {
                            this.startPosition = 0;
                            this.isPositionPlanningData = false;
                            this.writePlcSetup();
                            return;
                        }
                    } else if (this.program.executionLength == writtenDataSize) {
                        if (this.plcInfo.idEnabled) {
                            this.compareId();
                        } else if (this.plcInfo.isPasswordProtected()) {
                            this.comparePassword();
                        } else if (this.program.sourceLength > 32) {
                            this.startPosition = 0;
                            this.blockSize = (short) Math.min(224, this.program.sourceLength);
                            this.writeSourceCode();
                        } else {
                            this.startPosition = 8;
                            int planningSize = this.program.planningLength;
                            if (planningSize > 0) {
                                this.isPositionPlanningData = true;
                                this.writePositionPlanningData(planningSize - 8);
                            } else {
                                this.sendWriteCompletionCheck();
                            }
                        }

                        if (this.program.sourceLength <= 0) {
                            this.isExecutionCode = false;
                            return;
                        }

                        this.isSourceCode = true;
                        this.isPositionPlanningData = false;
                        this.isExecutionCode = false;
                        return;
                    }

                    this.confirmProgramWasWritten();
                } else {
                    Log.e("a", "simple message, check document, find next method");
                }
                break;
            case 34:
                Log.d("a", "afterWritingModuleData");
                this.startPosition += this.blockSize;
                if (this.program.ioModules.get(0).length - 2 <= this.startPosition) {
                    this.program.ioModules.remove(0);
                    this.startPosition = 0;
                    if (this.program.ioModules.size() <= 0) {
                        this.writeI_LinkCOM1();
                        return;
                    }
                }

                this.writeModuleData();
                break;
            case 48:
                Log.d("a", "afterWritingI_LinkCOM1");
                this.startPosition += this.blockSize;
                if (this.program.iLinkCom1.length <= this.startPosition) {
                    this.startPosition = 0;
                    this.writeI_LinkCOM2(0);
                } else {
                    this.writeI_LinkCOM1();
                }
                break;
            case 49:
                Log.d("a", "afterWritingI_LinkCOM2");
                this.startPosition += this.blockSize;
                if (this.program.iLinkCom2.length <= this.startPosition) {
                    this.startPosition = 0;
                    this.writeI_LinkEthernet(0, this.program);
                } else {
                    this.writeI_LinkCOM2(this.startPosition);
                }
                break;
            case 50:
                Log.d("a", "afterWritingI_LinkEthernet");
                this.startPosition += this.blockSize;
                if (this.program.iLinkEthernet.length <= this.startPosition) {
                    this.startPosition = 0;
                    this.blockSize = 224;
                    this.completeWritingParameter();
                } else {
                    this.writeI_LinkEthernet(this.startPosition, this.program);
                }
                break;
            case 51:
                Log.d("a", "afterCompleteWritingParameter");
                this.parameterWriteCompleted = true;
                if (!this.plcInfo.isPasswordProtected() && this.program.isPasswordProtected() && !this.skipPassword) {
                    this.accessCodeGranted = true;
                    this.plcPasswordSetting();
                } else {
                    this.startWritingDeviceM();
                }
                break;
            case 280: {
                Log.d("a", "afterWritingDeviceM");
                this.parameterWriteCompleted = false;
                this.startPosition += this.chunkSize;
                int leftover = this.program.mDevice.length - this.startPosition;
                if (leftover > 0) {
                    this.chunkSize = Math.min(224, leftover);
                    this.writeDeviceM(this.program.mDevice, this.startPosition,
                            this.chunkSize);
                } else {
                    this.startWritingDeviceD();
                }
                break;
            }
            case 281: {
                Log.d("a", "afterWritingDeviceD");
                this.startPosition += this.chunkSize;
                int leftover = this.program.dDevice.length - this.startPosition;
                Log.d("a", "startPosition: " + this.startPosition
                        + "leftOver Data: " + leftover);
                if (leftover > 0) {
                    this.chunkSize = Math.min(224, leftover);
                    this.writeDeviceD(this.program.dDevice, this.startPosition,
                            this.chunkSize);
                } else {
                    this.startWritingDeviceC();
                }
                break;
            }
            case 282: {
                Log.d("a", "afterWritingDeviceC");
                this.startPosition += this.chunkSize;
                int leftover = this.program.cDevice.length - this.startPosition;
                if (leftover > 0) {
                    this.chunkSize = Math.min(224, leftover);
                    this.writeDeviceC(this.program.cDevice, this.startPosition,
                            this.chunkSize);
                } else {
                    this.startWritingDeviceHC();
                }
                break;
            }
            case 283: {
                Log.d("a", "afterWritingDeviceHC");

                this.startPosition += this.chunkSize;
                Log.d("a", "start position: " + this.startPosition
                        + ", ulCodeSize: " + this.chunkSize);

                int leftover = this.program.hcDevice.length - this.startPosition;
                Log.d("a", "leftoverDataLength: " + leftover);
                if (leftover > 0) {
                    this.chunkSize = Math.min(224, leftover);
                    this.writeDeviceHC(this.program.hcDevice, this.startPosition,
                            this.chunkSize);
                } else {
                    this.startWritingDeviceFR(this.program.frDevice);
                }
                break;
            }
            case 284: {
                this.startPosition += this.chunkSize;
                int leftover = this.program.frDevice.length - this.startPosition;
                Log.d("a", "start position: " + this.startPosition
                        + ", leftoverDataLength: " + leftover);
                if (leftover > 0) {
                    this.chunkSize = Math.min(192, leftover);
                    this.writeDeviceFR(this.startPosition, this.chunkSize, this.program.frDevice);
                } else {
                    this.releaseAccessCodeAfterDownload();
                }
                break;
            }
            case 950: {
                Log.d("a", "afterWritingPositionPlanningData");
                this.startPosition += this.blockSize;
                int leftover = this.program.planningLength - this.startPosition;
                if (leftover > 0) {
                    this.writePositionPlanningData(leftover);
                } else {
                    this.sendWriteCompletionCheck();
                }
                break;
            }
            case 999:
                Log.d("a", "afterReleaseDownloadAccessCode");
                this.accessCodeGranted = false;
                if (this.plcStopped && PlcSettings.getInstance().recoverPlcState) {
                    this.requestChangePlcStatus(1);
                } else {
                    this.updateDownloadProgress();
                    this.finishDownload();
                }
                break;
            default:
                Log.d("a", "Action Not Listed");
                this.sentMessage = null;
                break;
        }
    }

    public final boolean handleResponseError(byte[] response) {
        boolean isException = ProtocolMessages.isHighBitSetByte(response[1]);
        if (isException) {
            byte[] errorInfo = this.parseExceptionResponse(response);
            Log.d("a", "Exception Codes, " + errorInfo[0] + ", " + errorInfo[1]);
            this.exceptionReceived = true;
            byte[] lastSent = this.sentMessage;
            for (int index = 0; index < lastSent.length; ++index) {
                Log.d("Printing", "sentMessage[" + index + "]: " + lastSent[index]);
            }

            this.logBytes(response);
        } else {
            this.exceptionReceived = false;
        }

        return this.exceptionReceived;
    }

    public final void compareId() {
        this.addTotalMessages(1);
        this.sentMessageType = 2;
        char[] plcId = this.program.plcId;
        byte[] idBytes = new byte[plcId.length];
        for (int index = 0; index < plcId.length; ++index) {
            idBytes[index] = (byte) plcId[index];
        }

        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 119, idBytes);
    }

    public final void comparePassword() {
        this.addTotalMessages(1);
        Log.d("a", "comparePassword");
        this.sentMessageType = 3;
        byte[] passwordBytes = new byte[16];
        boolean hasProjectPassword = this.program.isPasswordProtected();
        int index;
        if (hasProjectPassword && !this.projectPasswordTried) {
            this.projectPasswordTried = true;
            char[] projectPassword = this.program.password;

            for (index = 0; index < projectPassword.length; ++index) {
                passwordBytes[index] = (byte) projectPassword[index];
            }
        } else {
            if (!PlcSettings.getInstance().plcPasswordEnabled) {
                this.broadcastDownloadingError(26);
                return;
            }

            this.projectPasswordTried = false;
            this.savedPasswordTried = true;
            char[] savedPassword = PlcSettings.getInstance().password.toCharArray();

            for (index = 0; index < savedPassword.length; ++index) {
                passwordBytes[index] = (byte) savedPassword[index];
            }
        }

        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 116, passwordBytes);
    }

    public final void confirmProgramWasWritten() {
        Log.d("a", "confirmProgramWasWritten");
        this.addTotalMessages(1);
        this.sentMessageType = 21;
        Log.i("a", "after writing maybe Execution Code New Checksum");
        this.logBytes(this.receivedMessage);
        byte[] content = this.buildProgramMessage(this.downloadAccessCode, 2,
                this.startPosition, this.blockSize, this.program);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 18, content);
    }

    public final void getDownloadAccessCode() {
        Log.d("a", "getDownloadAccessCode");
        this.sentMessageType = 9;
        byte[] content = this.buildAccessCode(0);
        this.sendMessage(this.deviceAddress, (byte) 66, (byte) 40, content);
    }

    public final byte[] buildAccessCode(int mode) {
        Log.d("a", "getDownloadCode");
        if (this.plcStopped) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte[] result;
        if (mode == 0) {
            result = new byte[2];
            byte[] acquireCode = FrameCodec.AccessCode.acquire;
            if (acquireCode != null) {
                result[0] = acquireCode[0];
                result[1] = acquireCode[1];
            }
        } else {
            if (mode != 1) {
                return null;
            }

            result = new byte[4];
            int index = 0;
            byte[] releaseCode = FrameCodec.AccessCode.release;
            if (releaseCode != null) {
                result[index++] = releaseCode[0];
                result[index++] = releaseCode[1];
            }

            result[index++] = this.downloadAccessCode[0];
            result[index] = this.downloadAccessCode[1];
        }

        return result;
    }

    public static PlcDownloader getInstance() {
        if (instance == null) {
            instance = new PlcDownloader();
        }

        return instance;
    }

    public final void addTotalMessages(int count) {
        this.totalMessages += count;
    }

    public void completeDownload() {
        Log.d("a", "completeDownload");
        this.broadcastProgress(100);
        this.finishDownload();
    }

    public final void finishDownload() {
        Log.d("a", "finishDownload");
        this.sentMessageType = 990;
        this.resetState();
    }

    public final int divideRoundUp(int numerator, int denominator) {
        int quotient = numerator / denominator;
        return numerator % denominator > 0 ? quotient + 1 : quotient;
    }
}
