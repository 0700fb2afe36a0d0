package app.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.command.ConnectionManager;
import app.command.ReceivedMessage;
import app.device.AppState;
import app.device.ProtocolMessages;
import app.util.firmware.FirmwareVersion;
import protocol.codec.PacketBuffer;
import app.settings.AppSettings;
import app.settings.PlcSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Handles the high level process/state machine for communicating with PLCs to
 * perform the protocol level operations of a program download.
 */
public class PlcTransfer {

	private static final String TAG = "b";
	private static final String TRACE_TAG = "Robin";
	private static final String DVZ_TAG = "a";
	private static final String PROTOCOL_TAG = "l";

	// transfer types, each one selects how the next reply is handled
	private static final int SEND_COMPLETE = 5;
	private static final int SYNTAX_CHECK_SIGNAL = 6;
	private static final int WRITE_PASSWORD_TO_PLC = 11;
	private static final int CHECK_PASSWORD_SUPPORT = 12;
	private static final int PASSWORD_LOCK = 13;
	private static final int WRITE_REG_AREA = 16;
	private static final int SET_P_REG_FLAG = 25;
	private static final int UNLOCK_TIME_WRITE = 38;
	private static final int NO_TRANS = 70;
	private static final int READ_ONLY = 73;
	private static final int UPLOAD_DISABLE = 81;
	private static final int ASK_PLC_ID = 112;
	private static final int CHECK_RUN_STATE = 113;
	private static final int SYNTAX_CHECK_ERROR = 115;
	private static final int SET_M1080_OFF = 119;
	private static final int SET_M1024_OFF = 120;
	private static final int BLOCK_WRITE_LAST_AREA = 132;
	private static final int WRITE_REGISTER_AREA = 133;
	private static final int WRITE_REGISTER = 134;
	private static final int SET_M1069_ON = 145;
	private static final int NO_ACTION = 146;
	private static final int CHECK_PASSWORD = 147;
	private static final int CHECK_PLC = 152;
	private static final int START_PASSWORD_LOCK = 153;
	private static final int ASK_PLC_ID_INFO = 154;
	private static final int ASK_SUB_PWD_INFO = 155;
	private static final int PLC_ID_COMPARE = 156;
	private static final int CODE_IDENTITY = 157;
	private static final int SET_SUB_PWD = 158;

	// function numbers of the first protocol
	private static final char READ_COILS = '\u0001';
	private static final char READ_HOLDING_REGISTERS = '\u0003';
	private static final char MODBUS_FORCE_SINGLE_COIL = '\u0005';
	private static final char FORCE_CLEAR = '\b';
	private static final char MODBUS_SET_MULTIPLE_REGISTERS = '\u0010';
	private static final char MODBUS_REPORT_SLAVE_ID = '\u0011';
	private static final char PLC_INFO_FUNCTION = 'g';
	private static final char WRITE_HI_AREA = 'u';

	// commands of the second protocol
	private static final char PLC_EXECUTE_PW = '\u000b';
	private static final char PLC_PASSWORD_LOCK = '\f';
	private static final char PLC_SET_PASSWORD = '\r';
	private static final char PLC_LOCK_SUB_PWD = '\u0019';
	private static final char PLC_SET_PASS_TIME = '&';
	private static final char PLC_SET_SUB_PWD = '\'';
	private static final char PLC_ASK_SUB_PWD = '(';
	private static final char PROGRAM_ID_DOWNLOAD = ')';
	private static final char PLC_ASK_ID = '*';

	// messages sent to the ui handler
	private static final int UPS = 1;
	private static final int INVALID_FILE = 2;
	private static final int WRONG_SELECTION = 5;
	private static final int STOP_PLC = 6;
	private static final int ERROR_INVALID = 7;
	private static final int INVALID_ID = 8;
	private static final int PLC_ID_MISMATCH = 9;
	private static final int FILE_NOTSET = 10;
	private static final int WRONG_DVZ_PASSWORD = 11;
	private static final int INVALID_PASS_LENGTH = 12;
	private static final int INVALID_STATION = 13;
	private static final int READ_ONLY_ERROR = 14;
	private static final int NO_SERVICE_BOUND = 20;
	private static final int FUNCTION_CODE_ERR = 56;

	// connection service types
	private static final int NO_SERVICE_TYPE = 11;
	private static final int DEVICE_WIFI = 22;
	private static final int DEVICE_BT = 44;

	private static final int ES_SERIES = 0;

	public ReceivedMessage receivedMessage = new ReceivedMessage();

	public PacketBuffer dvzFile = new PacketBuffer();
	public boolean dvzPasswordPresent = false; // True if present
	public int transferType = CHECK_PLC;
	public short retryCount = 0;

	public char[] dataChars;
	public long dataLength = 0;
	public int wordCount = 0;
	public int sendPointer = 0; // pointer to track what part of the data buffer
									// needs to be sent
	public int endPosition; // Signifies Last Index or length of data in send
								// buffer.
	public byte[] dataBytes;
	public String programId = "";

	public boolean passwordRetry = false; // indicates first try for password.
	public boolean readOnly = false;
	public boolean passwordSubmitted = false; // if password is submitted from
												// user input;
	public boolean unlockTimeWrite = false; // Check against varying firmware
												// versions for support.
	public boolean embuMode = false; // to check whether plc or embu device
	public boolean restartPlc = false;

	public short[] passwordWords = new short[2048];

	public boolean writePassword;

	public short[] commandShorts = new short[1024];
	public byte[] commandBytes = new byte[1024];
	public byte[] receiveBuffer = new byte[1024];
	public byte[] receivedBytes = new byte[1024];
	public short[] receivedShorts = new short[1024];
	public char[] rxChars = new char[1024];
	public int stationNumber = 0;

	public char[] memoryBuffer;
	public static char lastWord;

	public int registerCount = 0;
	public int dataSize = 0;
	public int tmpCount = 0;
	public char[] sendBuffer = new char[2048];
	public Handler uiHandler = null;
	public boolean downloading = false;

	public static PlcTransfer instance;
	public boolean hasPlcId; // indicates if the plc has plc id
	private static final int PLC_STOP = 0;
	private static final int PLC_RUN = 0xFF00;

	public static PlcTransfer getInstance() {
		if (instance == null) {
			instance = new PlcTransfer();
		}
		return instance;
	}

	public void setReceivedMessage(Object receiveMessage, int length) {
		Log.d(TAG, "setReceivedMessage");
		int errorMessage;

		if (receiveMessage != null) {
			if (isNoServiceBound()) {
				receivedBytes = null;
				receivedShorts = null;
				errorMessage = NO_SERVICE_BOUND;
			} else {
				if (AppSettings.getInstance().isAsciiMode()) {
					receivedBytes = (byte[]) receiveMessage;
					short[] rcv = new short[receivedBytes.length];
					for (int i = 0; i < length; i++) {
						rcv[i] = receivedBytes[i];
					}
					receivedMessage.setReceivedMessage(rcv);
				} else if (AppSettings.getInstance().isRtuMode()) {
					byte[] rcv = (byte[]) receiveMessage;
					for (int i = 0; i < length; i++) {
						receivedShorts[i] = (short) (rcv[i] & 0xFF);
					}
					receivedMessage.setReceivedMessage(receivedShorts);
				} else {
					Log.i(TAG, "No Connected service");
				}
				return;
			}

		} else {
			Log.e(TAG, "Received Message is null");
			errorMessage = ERROR_INVALID;
		}
		sendErrorMessage(errorMessage);
	}

	public final void queryPlcInfo() {
		Log.d(TRACE_TAG, "QueryPLCInfo()-877");
		Log.d(TAG, "QueryPLCInfo()");
		transferType = CHECK_PLC;
		embuMode = true;
		prepareCommandFirstProtocol(16, 5, PLC_INFO_FUNCTION);
	}

	private void checkPlcType() {
		Log.d(TAG, "CheckPLCType()");
		updateDownloadProgress(5, 0); // for new downloading
		if (rxChars[1] != PLC_INFO_FUNCTION) {
			Log.e(TAG, "PLC Info not good");
			transferType = NO_ACTION;
			Log.d(TRACE_TAG, "CheckPLCType()-899");
			sendErrorMessage(ERROR_INVALID);
			return;
		}
		Log.d(TAG, "PLC Info is good");

		if (embuMode) {// embu device check version using embu format
			Log.d(TAG, "getEmbuVersion");
			FirmwareVersion.parseEmbuVersion(rxChars);
		} else {// plc device check version using plc format
			Log.d(TAG, "getVersion");
			FirmwareVersion.parseVersion(rxChars);
		}
		unlockTimeWrite = FirmwareVersion.hasUnlockTimeSupport();
		transferType = CHECK_RUN_STATE;
		Log.d(TRACE_TAG, "927");
		prepareCommandFirstProtocol(-1, -1, MODBUS_REPORT_SLAVE_ID);

	}// CheckPlcType()

	private void checkPlcState() {
		Log.d(TAG, "CheckPLCState()");
		updateDownloadProgress(transferType == CHECK_PLC ? 6 : 0, 0);

		int runState;
		restartPlc = false;
		if (rxChars[4] == (char) 0xFF) {
			Log.d(TAG, "plcStateIsRun is true i.e run mode");
			runState = PLC_RUN;
		} else {
			Log.d(TAG, "plcStateIsRun is false i.e stop mode");
			runState = PLC_STOP;
		}
		if (AppSettings.getInstance().isAsciiMode()) {// station number is only
														// taken from the reply
														// in ascii mode
			stationNumber = rxChars[3];
		}

		if (openDvzFile() != 2) { // the error is reported and the transfer purged
			return;
		}
		if (FirmwareVersion.variant != dvzFile.variant) {
			sendErrorMessage(WRONG_SELECTION);
			return;
		}

		endPosition = 0;
		if (dataSize > 0) {// has program
			if (runState == PLC_RUN) {
				if (PlcSettings.getInstance().stopPlc) {// check pref
					restartPlc = PlcSettings.getInstance().recoverPlcState;
				} else {
					sendErrorMessage(STOP_PLC);
					return;
				}
			}
			Log.d(TAG, "Transfer type: ASK_PLC_ID");
			transferType = ASK_PLC_ID;
			Log.d(TRACE_TAG, "994");
			prepareCommandFirstProtocol(3120, PLC_STOP,
					MODBUS_FORCE_SINGLE_COIL);
		} else {
			if (registerCount > 0) {
				onWriteRegister();
			} else if (tmpCount > 0) {
				// prepare to save sequence& timer eeprom
				onFileTmpWrite();

			} else {
				noAction();
			}
		}
	}// CheckPLCState(...)

	public final void onSyntaxCheckSignal() {
		Log.d(TAG, "OnSyntaxCheckSignal()");
		updateDownloadProgress(10, 2);

		prepareCommandFirstProtocol(3121, PLC_RUN,
				MODBUS_FORCE_SINGLE_COIL);
		Log.d(TAG, "going to sleep: time: " + System.currentTimeMillis());
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "waking from sleep: time: " + System.currentTimeMillis());
		transferType = CODE_IDENTITY;
		Log.d(TRACE_TAG, "2146");

	}// OnSyntaxCheckSignal()

	private void onCodeIdentity() {
		Log.d(TAG, "OnCodeIdentity()");
		updateDownloadProgress(10, 4);

		Calendar cal = Calendar.getInstance();
		char[] sendString = new char[4];
		int total = 4;

		sendString[0] = 0;
		sendString[1] = (char) cal.get(Calendar.HOUR_OF_DAY);
		sendString[2] = (char) cal.get(Calendar.MINUTE);
		sendString[3] = (char) cal.get(Calendar.SECOND);

		dataLength = 4;
		System.arraycopy(sendString, 0, sendBuffer, 0, total);
		prepareCommandFirstProtocol(5112, 2,
				MODBUS_SET_MULTIPLE_REGISTERS);
		transferType = SYNTAX_CHECK_ERROR;
		Log.d(TRACE_TAG, "2168");
	}

	private void onSynChkError() {
		Log.d(TAG, "OnSynChkError");
		prepareCommandFirstProtocol(5100, 1, READ_HOLDING_REGISTERS);
		updateDownloadProgress(10, 5);
		transferType = FirmwareVersion.hasSubRoutinePasswordSupport()
				&& dvzFile.hasSubPassword ? SET_SUB_PWD : WRITE_REGISTER;
		Log.d(TRACE_TAG, "2182");
	}

	private void onSetM1080Off() {
		Log.d(TAG, "OnSet_M1080_Off");
		transferType = CHECK_PASSWORD_SUPPORT;
		Log.d(TRACE_TAG, "1237");
		prepareCommandFirstProtocol(5215, 1, READ_HOLDING_REGISTERS);

	}

	private void onSetM1024Off() {
		Log.d(TAG, "OnSet_M1024_Off");
		transferType = SET_M1080_OFF;
		Log.d(TRACE_TAG, "1227");
		prepareCommandFirstProtocol(3128, PLC_STOP,
				MODBUS_FORCE_SINGLE_COIL);
	}

	private void onSetM1069On() {
		Log.d(TAG, "OnSetM1069_On()");
		transferType = SYNTAX_CHECK_SIGNAL;
		Log.d(TRACE_TAG, "1977");
		prepareCommandFirstProtocol(3117, PLC_RUN,
				MODBUS_FORCE_SINGLE_COIL);
	}

	private void supportPasswordOrNot() {
		Log.d(TAG, "supportPasswordOrNot()");
		if (rxChars[6] == 4 && FirmwareVersion.revision <= 0x24) {
			Log.d(TAG, "ES <= 0x24");
			dvzPasswordPresent = false;
			onPRegFlagSet();
			return;
		}
		Log.d(TAG, "ES > 24 or Other PLC");
		transferType = CHECK_PASSWORD;
		Log.d(TRACE_TAG, "1264");
		if (FirmwareVersion.variant == ES_SERIES) {
			Log.d(TAG, "CheckForPasswordLock by 1st Transfer");
			prepareCommandFirstProtocol(3117, 1, READ_COILS);
			return;
		}
		Log.d(TAG, "CheckForPasswordLock by 2nd Transfer");
		passwordWords[0] = 1;
		wordCount = 1;
		prepareCommandSecondProtocol('d', (char) 0x01, PLC_PASSWORD_LOCK,
				wordCount);
	}

	private void onPlcIdCompare() {
		Log.d(TAG, "OnPLC_ID_Compare()");
		char idLength = rxChars[4];
		if (idLength > rxChars.length - 5) {
			Log.e(TAG, "PLC ID length out of range");
			sendErrorMessage(PLC_ID_MISMATCH);
			return;
		}
		char[] plcId = new char[idLength];
		System.arraycopy(rxChars, 5, plcId, 0, idLength);
		if (String.valueOf(plcId).equals(programId)) {
			onStopPlc();
			return;
		}
		Log.d(TAG, "PLC ID Compare fail");
		sendErrorMessage(PLC_ID_MISMATCH);
	}

	public final void mergeReceiveCode() {
		Log.d(TAG, "MergeReceiveCode()");
		switch (transferType) {
		case SYNTAX_CHECK_SIGNAL:
			onSyntaxCheckSignal();
			break;
		case WRITE_REG_AREA:
			onRegWrite();
			break;
		case SET_P_REG_FLAG:
			onPRegFlagSet();
			break;
		case UNLOCK_TIME_WRITE:
			unlockTimeWrite();
			break;
		case NO_TRANS:
			queryPlcInfo();
			break;
		case READ_ONLY:
			onReadOnly();
			break;
		case UPLOAD_DISABLE:
			onUploadDisableResult();
			break;
		case SYNTAX_CHECK_ERROR:
			onSynChkError();
			break;
		case WRITE_REGISTER:
			onWriteRegister();
			break;
		case ASK_PLC_ID:
			onAskPlcID();
			break;
		case CHECK_RUN_STATE:
			checkPlcState();
			break;
		case SET_M1080_OFF:
			onSetM1080Off();
			break;
		case SET_M1024_OFF:
			onSetM1024Off();
			break;
		case WRITE_PASSWORD_TO_PLC:
			writePasswordToPlc();
			break;
		case CHECK_PASSWORD_SUPPORT:
			supportPasswordOrNot();
			break;
		case PASSWORD_LOCK:
			unlockPassword();
			break;
		case SET_M1069_ON:
			onSetM1069On();
			break;
		case NO_ACTION:
			noAction();
			break;
		case CHECK_PASSWORD:
			havePasswordLockOrNot();
			break;
		case CHECK_PLC:
			checkPlcType();
			break;
		case START_PASSWORD_LOCK:
			onStartPasswordLock();
			break;
		case ASK_PLC_ID_INFO:
			onPlcId();
			break;
		case ASK_SUB_PWD_INFO:
			onSubPwdInfoState();
			break;
		case PLC_ID_COMPARE:
			onPlcIdCompare();
			break;
		case CODE_IDENTITY:
			onCodeIdentity();
			break;
		case SET_SUB_PWD:
			onSubPwdSet();
			break;
		default:
			break;
		}
	}

	private void onStartPasswordLock() {
		Log.d(TAG, "OnStartPasswordLock()");
		if (readOnly) {
			Log.d(TAG, "TransferType: READ_ONLY");
			transferType = READ_ONLY;
			Log.d(TRACE_TAG, "2090");

		} else {
			Log.d(TAG, "TransferType: SYNTAX_CHECK_SIGNAL");
			transferType = SYNTAX_CHECK_SIGNAL;
			Log.d(TRACE_TAG, "2097");
		}

		passwordWords[0] = 0;
		wordCount = 1;
		prepareCommandSecondProtocol('d', (char) 0x01, PLC_PASSWORD_LOCK,
				wordCount);

	}

	private void unlockPassword() {

		Log.d(TAG, "UnLockPassword()");
		transferType = NO_ACTION;
		Log.d(TRACE_TAG, "1502");
		if (FirmwareVersion.variant == ES_SERIES) {
			Log.d(TAG, "ES Series");
			int[] inputChars = new int[4];
			int[] compareChars = new int[4];

			byte[] dvzPassword = dvzFile.password;

			for (int i = 0; i < 4; i++) {
				inputChars[i] = rxChars[i + 3];
				compareChars[i] = dvzPassword[i];
			}

			if (Arrays.equals(inputChars, compareChars)) {
				Log.d(TAG, "DVZ and PLC password same");
				transferType = SET_P_REG_FLAG;
				Log.d(TRACE_TAG, "1524");
				sendPointer = 0;
				dataChars = new char[100 * 75 + 84];
				Arrays.fill(dataChars, 0, dataChars.length, (char) 0xFF);
				prepareCommandFirstProtocol(3117, PLC_STOP,
						MODBUS_FORCE_SINGLE_COIL);
				if (passwordRetry) {
					passwordRetry = false;
				}

			} else {
				tryUserEnteredPassword();
			}

		} else { // For Other Series
			Log.d(TAG, "Not ES Series");
			int[] inputChars = new int[4];
			int[] compareChars = new int[4];

			for (int i = 0; i < 4; i++) {
				inputChars[i] = rxChars[i + 5];
				compareChars[i] = passwordWords[i];
			}

			if (Arrays.equals(inputChars, compareChars)) {
				Log.d(TAG, "DVZ and PLC password same");
				transferType = ASK_SUB_PWD_INFO;
				Log.d(TRACE_TAG, "1556");
				if (passwordRetry) {
					passwordRetry = false;
				}
				if (FirmwareVersion.hasSubRoutinePasswordSupport()) {
					passwordWords[0] = 0;
					wordCount = 1;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_ASK_SUB_PWD, wordCount);
				} else {
					mergeReceiveCode();
				}
			} else {
				tryUserEnteredPassword();
			}

		}
	}

	public final void tryUserEnteredPassword() {
		String passwordStr = PlcSettings.getInstance().password;
		Log.d(TAG, "tryUserEnteredPassword()");
		if (PlcSettings.getInstance().plcPasswordEnabled && !passwordStr.isEmpty()) {
			passwordSubmitted = true;
			if (!passwordRetry) {
				transferType = PASSWORD_LOCK;
				Log.d(TRACE_TAG, "1450");
				Log.d(TAG,
						"DVZ and PLC password does not match, try with user provided password");

				char[] charArray = passwordStr.toCharArray();

				int length = passwordStr.length();
				short[] processedArray = new short[length];
				for (int i = 0; i < passwordStr.length(); i++) {
					processedArray[i] = (short) charArray[i];
				}

				if (length == 4) {
					System.arraycopy(processedArray, 0, passwordWords, 0,
							length);
					wordCount = length;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_SET_PASSWORD, wordCount);
					passwordRetry = true;
				} else {
					sendErrorMessage(INVALID_PASS_LENGTH);
				}

			} else {// previously entered password also wrong
				Log.d(TAG, "entered password failed to match with plc password");
				passwordRetry = false;
				sendErrorMessage(INVALID_PASS_LENGTH);
			}
		} else {// previously DVZ password also wrong
			Log.d(TAG, "wrong dvz password, no password from user");
			sendErrorMessage(WRONG_DVZ_PASSWORD);
		}
	}

	private void unlockTimeWrite() {

		Log.d(TAG, "UnlockTimeWrite()");

		if (FirmwareVersion.variant != ES_SERIES) {
			transferType = WRITE_PASSWORD_TO_PLC;
			Log.d(TRACE_TAG, "2023");
		} else {
			transferType = SET_M1069_ON;
			Log.d(TRACE_TAG, "2029");
		}

		byte[] tmp = dvzFile.intToBytes(dvzFile.unlockTime);
		short[] shortArr = new short[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			shortArr[i] = (short) tmp[i];
		}
		wordCount = 4;
		System.arraycopy(shortArr, 0, passwordWords, 0, wordCount);
		prepareCommandSecondProtocol('d', (char) 0x01, PLC_SET_PASS_TIME,
				wordCount);

	}

	private void havePasswordLockOrNot() {
		Log.d(TAG, "havePasswordLockOrNot");
		if (FirmwareVersion.variant == ES_SERIES) {
			Log.d(TAG, "ES Series");
			if ((rxChars[3] % 2) == 0) { // rxChars[3] is even
				Log.d(TAG, "No password");
				onPRegFlagSet();
				return;
			}
			// password lock, fall through to below
		} else {
			Log.d(TAG, "DownloadUtility.machineType != ES_SERIES");
			if (rxChars[5] == 1) {
				Log.d(TAG, "No password lock");

				transferType = ASK_SUB_PWD_INFO;
				Log.d(TRACE_TAG, "1383");
				if (FirmwareVersion.hasSubRoutinePasswordSupport()) {
					passwordWords[0] = 0;
					wordCount = 1;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_ASK_SUB_PWD, wordCount);
				} else {
					onSubPwdInfoState();
				}
				return;
			} else if (rxChars[5] == 90) {
				Log.d(TAG, "upload failed");
				dvzPasswordPresent = false;
				transferType = ASK_SUB_PWD_INFO;
				Log.d(TRACE_TAG, "1403");
				if (FirmwareVersion.hasSubRoutinePasswordSupport()) {
					passwordWords[0] = 0;
					wordCount = 1;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_ASK_SUB_PWD, wordCount);
				} else {
					onSubPwdInfoState();
				}
				return;
			}
		}
		Log.d(TAG, "locked by password");
		tryPasswordUnlock();
	}

	public final void tryPasswordUnlock() {
		Log.d(TAG, "tryUnlockPassword");
		String password = PlcSettings.getInstance().password;

		if (dvzPasswordPresent) {
			Log.d(TAG, "Compare DVZ password with PLC password");

			transferType = PASSWORD_LOCK;
			Log.d(TRACE_TAG, "1293");

			if (FirmwareVersion.variant != ES_SERIES) { // for all other series
				byte[] dvzPassword = dvzFile.password;
				short[] shortArr = new short[dvzPassword.length];
				for (int i = 0; i < dvzPassword.length; i++) {
					shortArr[i] = (short) dvzPassword[i];
				}
				if (shortArr.length == 4) {
					System.arraycopy(shortArr, 0, passwordWords, 0, 4);
					wordCount = 4;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_SET_PASSWORD, wordCount);
				} else {
					sendErrorMessage(INVALID_PASS_LENGTH);
				}
				return;
			}

		}

		else { // DVZ password lock not present, compare whatever password user
				// has provided
			if (!PlcSettings.getInstance().plcPasswordEnabled || password == null
					|| password.isEmpty()) {
				Log.d(TAG, "PasswordLocked, can't set new password");
				sendErrorMessage(FILE_NOTSET);
				return;
			}
			Log.d(TAG, "Compare user entered password with PLC password.");
			transferType = PASSWORD_LOCK;
			Log.d(TRACE_TAG, "1330");
			passwordSubmitted = true;

			if (FirmwareVersion.variant != ES_SERIES) {
				char[] charArray = password.toCharArray();

				short[] processedArray = new short[password.length()];
				for (int i = 0; i < password.length(); i++) {
					processedArray[i] = (short) charArray[i];
				}
				if (processedArray.length == 4) {
					System.arraycopy(processedArray, 0, passwordWords, 0, 4);
					wordCount = 4;
					prepareCommandSecondProtocol('d', (char) 0x01,
							PLC_SET_PASSWORD, wordCount);
				} else {
					sendErrorMessage(INVALID_PASS_LENGTH);
				}
				return;
			}

		}
		// ES series reads the password registers
		prepareCommandFirstProtocol(5109, 2, READ_HOLDING_REGISTERS);

	}

	public final void onFileTmpWrite() {
		Log.d(TAG, "OnFileTmpWrite()");
		updateDownloadProgress(10, 8);
		if (tmpCount > 0) {
			transferType = BLOCK_WRITE_LAST_AREA;
			Log.d(TRACE_TAG, "2237");
			Log.i(TAG, "Unexpected entry to this branch");

		} else {
			Log.d(TAG, "OnSetPlcOn()");
			updateDownloadProgress(10, 9);
			transferType = NO_ACTION;
			Log.d(TRACE_TAG, "2258");
			if (restartPlc) {
				restartPlc = false;
				prepareCommandFirstProtocol(3120, PLC_RUN,
						MODBUS_FORCE_SINGLE_COIL);
			} else {
				updateDownloadProgress(10, 10);
				noAction();
			}
		}

	}

	public final void onRegWrite() {
		Log.d(TAG, "OnRegWrite()");
		updateDownloadProgress(10, 0);
		if (writePassword) {
			Log.d(TAG, "writePassword");

			if (unlockTimeWrite) {
				Log.d(TAG, "TransferType: UNLOCK_TIME_WRITE");
				transferType = UNLOCK_TIME_WRITE;
				Log.d(TRACE_TAG, "1865");
			} else {
				Log.d(TAG, "TransferType: SET_M1069_ON");
				transferType = SET_M1069_ON;
				Log.d(TRACE_TAG, "1872");
			}

			byte[] dvzPassword = dvzFile.password;
			char[] passwordChars = new char[dvzPassword.length];
			for (int i = 0; i < dvzPassword.length; i++) {
				passwordChars[i] = (char) dvzPassword[i];
			}
			dataLength = 4;

			System.arraycopy(passwordChars, 0, sendBuffer, 0, 4);
			prepareCommandFirstProtocol(5109, 2,
					MODBUS_SET_MULTIPLE_REGISTERS);
			return;
		}

		// the pointer moves on by the block just written: 200 bytes on large memory models,
		// else 32, half of that in ascii mode, and the rest at the end
		sendPointer = sendPointer + (int) dataLength;

		if (sendPointer < (endPosition)) {
			Log.d(TAG, "SendPointer < EndPosition");
			Log.d(TRACE_TAG, "SendPointer < EndPosition");
			if (FirmwareVersion.memoryLimit / 2 > 15872) {
				writePlcHiArea();
			} else {
				writeToPLC();
			}

		} else {

			Log.d(TAG, "SendPointer >= EndPosition");
			transferType = SEND_COMPLETE;
			Log.d(TRACE_TAG, "SendPointer >= EndPosition");
			if (dvzFile.uploadDisabled) {
				Log.d(TAG, "TransferType: UPLOAD_DISABLE");

				Log.d(TAG, "OnUploadDisable()");
				transferType = UPLOAD_DISABLE;
				Log.d(TRACE_TAG, "1986");
				passwordWords[0] = 0x5A;
				wordCount = 1;
				prepareCommandSecondProtocol('d', (char) 0x01,
						PLC_PASSWORD_LOCK, wordCount);

			} else if (dvzPasswordPresent || passwordSubmitted) {
				Log.d(TAG, "haveDvzPassword");
				if (FirmwareVersion.variant != ES_SERIES) {
					if (unlockTimeWrite) {
						Log.d(TAG, "TransferType: UNLOCK_TIME_WRITE");
						transferType = UNLOCK_TIME_WRITE;
						Log.d(TRACE_TAG, "1935");
					} else {
						Log.d(TAG, "TransferType: WRITE_PASSWORD_TO_PLC");
						transferType = WRITE_PASSWORD_TO_PLC;
						Log.d(TRACE_TAG, "1943");
					}
					setM1069On();
					return;
				}
				Log.d(TAG, "TransferType: MODBUS_SET_MULTIPLE_REGISTERS");
				writePassword = true;
				onRegWrite();

			} else {
				if (readOnly) {
					Log.d(TAG, "TransferType: READ_ONLY");
					onReadOnly();
				} else {
					Log.d(TAG, "TransferType: SYNTAX_CHECK_SIGNAL");
					onSyntaxCheckSignal();
				}
			}// else

		}// else

	}// onRegWrite()

	public final void noAction() {
		Log.d(TAG, "NoAction()");
		saveDownloadTimeToDvz(dvzFile);
		purgeDownloading();
	}// NoAction()

	private void saveDownloadTimeToDvz(PacketBuffer file) {
		RandomAccessFile dvz = null;
		Log.d(DVZ_TAG, "SaveDownloadTimeToDVZ");
		if (file.downloadTimes > 0) {
			Log.d(DVZ_TAG, "resetDownloadTimes");
			file.downloadTimes--;
		}
		if (!file.path.isEmpty()) {
			File dvzPath = new File(file.path);
			if (dvzPath.exists()) {
				try {
					dvz = new RandomAccessFile(dvzPath, "rw");
				} catch (FileNotFoundException e) {
					Log.e(DVZ_TAG, "Exception: " + e.getMessage());
				}
			}
		}
		char[] encoded = new char[20];
		if (dvz != null) {
			try {
				dvz.seek(72L);
			} catch (IOException e) {
				Log.e(DVZ_TAG, "Exception: " + e.getMessage());
			}
			byte[] timeBytes = file.intToBytes(file.downloadTimes);
			char[] timeChars = new char[4];
			for (int i = 0; i < timeBytes.length; i++) {
				timeChars[i] = (char) timeBytes[i];
			}
			System.arraycopy(timeChars, 0, encoded, 0, 4);
			// each byte is stored as its complement plus its position
			for (int i = 0; i < 4; i++) {
				encoded[i] = (char) (~encoded[i] + i + 1);
			}
			for (int i = 0; i < timeBytes.length; i++) {
				timeBytes[i] = (byte) encoded[i];
			}
			try {
				dvz.write(timeBytes);
			} catch (IOException e) {
				Log.e(DVZ_TAG, "Exception: " + e.getMessage());
			}
			try {
				dvz.close();
			} catch (IOException e) {
				Log.e(DVZ_TAG, "Exception: " + e.getMessage());
			}
		}
	}

	public final void onPRegFlagSet() {
		Log.d(TAG, "OnPRegFlagSet()");
		transferType = WRITE_REG_AREA;
		Log.d(TRACE_TAG, "1620");
		endPosition = dataSize;
		sendPointer = 0x0;

		if (FirmwareVersion.memoryLimit / 2 > 15872) {
			writePlcHiArea();
		} else {
			writeToPLC();
		}
	}// OnPRegFlagSet()

	private void onPlcId() {
		Log.d(TAG, "OnPLC_ID_InfoState");
		boolean isPlcIdAvailable = false;

		if (rxChars[5] == 00) {
			Log.d(TAG, "PLC ID Not Set");

		} else {

			if (rxChars[5] == 0xFF) {
				Log.d(TAG, "PLC ID Set");
				isPlcIdAvailable = true;

			} else {
				Log.e(TAG, "Communication error");
				sendErrorMessage(ERROR_INVALID);
				return;
			}
		}
		hasPlcId = isPlcIdAvailable;
		onSendComparePlcId();

	}// onPlcId()

	public final void onSendComparePlcId() {
		Log.d(TAG, "OnSendComparePLC_ID()");

		if (hasPlcId) {
			Log.d(TAG, "With PLC_ID");
			if (dvzFile.hasProgramId) {
				Log.d(TAG, "WithProg_ID");
				transferType = PLC_ID_COMPARE;
				Log.d(TRACE_TAG, "1105");
				wordCount = programId.length();
				short[] processedArray = stringToShorts(programId);
				System.arraycopy(processedArray, 0, passwordWords, 0, wordCount);
				prepareCommandSecondProtocol('d', (char) 0x01, PLC_ASK_ID,
						wordCount);

			} else { // hasPlcId is set && hasProgramId is not set

				Log.d(TAG, "YesPLCId_NoProgramID");
				sendErrorMessage(INVALID_STATION);
			}
		} else { // hasPlcId not set
			Log.d(TAG, "Without PLC_ID");
			if (dvzFile.hasProgramId) {
				Log.d(TAG, "Program_ID_Enabled");
				if (PlcSettings.getInstance().setPlcId) {
					Log.d(TAG, "OnDownloadPLCID()");
					if (!programId.equals("") && (programId.length() >= 4)
							&& (programId.length() <= 8)) {
						transferType = ASK_PLC_ID;
						Log.d(TRACE_TAG, "1158");
						short[] processedArray = stringToShorts(programId);
						System.arraycopy(processedArray, 0, passwordWords, 0,
								programId.length());
						wordCount = programId.length();
						prepareCommandSecondProtocol('d', (char) 0x1,
								PROGRAM_ID_DOWNLOAD, wordCount);
					} else {
						Log.e(TAG, "Wrong Program ID Length");
						sendErrorMessage(INVALID_STATION);
					}
				} else {

					Log.d(TAG, "NoPLCId_YesProgramID");
					sendErrorMessage(INVALID_ID);

				}
			} else {// no progID or plcId enabling

				Log.d(TAG, "Without Program_ID");
				onStopPlc();

			}
		}
	}// onSendComparePLC_ID()

	public final void onStopPlc() {
		Log.d(TAG, "OnStopPLC()");
		updateDownloadProgress(9, 0);
		int addr;
		short val = 0;
		char functionCode;
		if (FirmwareVersion.variant == ES_SERIES) {// es series
			transferType = SET_M1024_OFF;
			Log.d(TRACE_TAG, "1209");
			addr = 3072;
			functionCode = MODBUS_FORCE_SINGLE_COIL;
		} else {// non es series
			transferType = CHECK_PASSWORD_SUPPORT;
			Log.d(TRACE_TAG, "1217");
			addr = 5215;
			val = 1;
			functionCode = READ_HOLDING_REGISTERS;

		}
		prepareCommandFirstProtocol(addr, val, functionCode);

	}// OnStopPLC()

	private void onAskPlcID() {
		Log.d(TAG, "OnAskPlcId()");
		updateDownloadProgress(8, 0);

		if (FirmwareVersion.hasPlcIdSupport()) {
			transferType = ASK_PLC_ID_INFO;
			Log.d(TRACE_TAG, "1033");
			passwordWords[0] = 0;
			wordCount = 1;
			prepareCommandSecondProtocol('d', (char) 0x01, PLC_ASK_ID,
					wordCount);// extended command for asking whether plc id
								// exists
		} else {
			hasPlcId = false;
			onSendComparePlcId();
		}
	}// onAskPlcID()

	public final void onSubPwdInfoState() {
		Log.d(TAG, "OnSubPwdInfoState()");

		transferType = SET_P_REG_FLAG;
		Log.d(TRACE_TAG, "1580");
		setM1069On();
	}// onSubPwdInfoState()

	public final void onWriteRegister() {
		Log.d(TAG, "OnWriteRegister()");
		updateDownloadProgress(10, 6);
		if (registerCount > 0) {
			transferType = WRITE_REGISTER_AREA;
			Log.d(TRACE_TAG, "2217");
			Log.i(TAG, "OnWriteRegister, Unexpected entry to branch");
		} else {
			onFileTmpWrite();
		}
	}// onWriteRegister()

	public final void setM1069On() {
		Log.d(TAG, "SetP_RegFlag()");
		if (transferType == SET_P_REG_FLAG) {
			Log.d(TRACE_TAG, "1593");
			passwordWords[0] = 1;
			wordCount = 1;
			prepareCommandSecondProtocol('d', (char) 0x01, PLC_LOCK_SUB_PWD,
					wordCount);
		} else {
			prepareCommandFirstProtocol(3121, PLC_RUN,
					MODBUS_FORCE_SINGLE_COIL);
		}

	}// setM1069On()

	private void onSubPwdSet() {
		Log.d(TAG, "OnSubPwdSetState()");
		String password = dvzFile.subPassword;
		wordCount = password.length();
		short[] processedArray = stringToShorts(password);
		System.arraycopy(processedArray, 0, passwordWords, 0, wordCount);
		prepareCommandSecondProtocol('d', (char) 0x01, PLC_SET_SUB_PWD,
				wordCount);
		transferType = WRITE_REGISTER;
		Log.d(TRACE_TAG, "2206");

	}// onSubPwdSet()

	public final void onReadOnly() {
		Log.d(TAG, "Read Only()");
		sendErrorMessage(READ_ONLY_ERROR);
	}

	public final void nullifySendMessage() {
		Log.d(TAG, "NullifySendMessage()");
		commandBytes = null;
		commandShorts = null;
	}

	public final int getDataLength(boolean large) {
		short service = ConnectionManager.getInstance().deviceType;
		int dataLength;
		if (large) {// large data length
			dataLength = 200;
			if (service == DEVICE_BT) {
				dataLength = AppState.getMtu()
						- ProtocolMessages.firstProtocolLength();
			}
		} else {
			dataLength = 32;
			int mtuLength;
			if (service == DEVICE_BT) {
				mtuLength = AppState.getMtu()
						- ProtocolMessages.firstProtocolLength();
			} else {
				mtuLength = 0;
			}
			if (mtuLength > 0 && mtuLength < 32) {
				dataLength = mtuLength;
			}
		}
		if (AppSettings.getInstance().isAsciiMode()) {
			dataLength /= 2;
		}
		Log.d(TAG, "getDataLength(), dataLength: " + dataLength);
		return dataLength;
	}

	public final void prepareCommandFirstProtocol(int addr, int val,
			char functionNumber) {
		Log.d(TAG, "prepareCommandFirstProtocol");
		short[] preparedCom = new short[1024];
		int index = 6;
		preparedCom[index++] = (short) (stationNumber & 0xFF);
		preparedCom[index++] = (short) functionNumber;
		if (functionNumber != MODBUS_REPORT_SLAVE_ID
				&& functionNumber != FORCE_CLEAR) {
			Log.d(TAG,
					"functionNumber != MODBUS_REPORT_SLAVE_ID && functionNumber != FORCE_CLEAR");
			lastWord = (char) addr;
			preparedCom[index++] = (short) (lastWord >> 8);
			preparedCom[index++] = (short) (lastWord & 0xFF);

			if (functionNumber != MODBUS_FORCE_SINGLE_COIL) {
				lastWord = (char) val;
				preparedCom[index++] = (short) (lastWord >> 8);
				preparedCom[index++] = (short) (lastWord & 0xFF);
			}
		}
		if (functionNumber == MODBUS_FORCE_SINGLE_COIL) {
			Log.d(TAG, "functionNumber == MODBUS_FORCE_SINGLE_COIL");
			if (val == PLC_RUN) {
				Log.d(TAG, "deviceSize == PLC_RUN");
				preparedCom[index++] = (short) 0xFF;
				preparedCom[index++] = 0;
			} else if (val == PLC_STOP) {
				Log.d(TAG, "deviceSize == PLC_STOP");
				preparedCom[index++] = (short) 0;
				preparedCom[index++] = 0;
			}
		}
		if (functionNumber == FORCE_CLEAR) {
			Log.d(TAG, "functionNumber == FORCE_CLEAR");
			lastWord = (char) addr;
			preparedCom[index++] = (short) (lastWord >> 8);
		}
		if ((functionNumber == MODBUS_SET_MULTIPLE_REGISTERS)
				|| (functionNumber == WRITE_HI_AREA)) {
			Log.d(TAG,
					"functionNumber == MODBUS_SET_MULTIPLE_REGISTERS) || (functionNumber == WRITE_HI_AREA)");
			preparedCom[index++] = (short) dataLength;
		}

		saveCommand(preparedCom, index);

	}

	public final void prepareCommandSecondProtocol(char dataType,
			char readWriteReq, char readWriteCmd, int length) {
		Log.d(TAG, "prepareCommandSecondProtocol()");
		short[] preparedCom = new short[1024];
		int index = 6;
		preparedCom[index++] = (short) stationNumber;
		preparedCom[index++] = (short) dataType;
		preparedCom[index++] = (short) readWriteReq;
		preparedCom[index++] = (short) readWriteCmd;
		preparedCom[index++] = (short) length;
		for (int i = 0; i < wordCount; i++) {
			preparedCom[index++] = passwordWords[i];

		}

		saveCommand(preparedCom, index);
	}

	public final void saveCommand(short[] preparedCmd, int index) {
		Log.d(TAG, "saveCommand()");
		if (transferType == WRITE_REG_AREA || writePassword
				|| transferType == WRITE_REGISTER
				|| transferType == WRITE_REGISTER_AREA
				|| transferType == CODE_IDENTITY) {
			Log.d(TAG,
					"changeToAsciiAndMakeChecksum().if(Transfer Type == MODBUS_SET_MULTIPLE_REGISTERS || .....)");
			if (writePassword) {
				writePassword = false;
			}

			// append the data chars after the command header
			int k = 0;
			while (k < (int) dataLength) {

				short val = (short) sendBuffer[k];
				preparedCmd[index] = val;
				index++;
				k++;
			}
		}
		Object messageByte = ProtocolMessages.buildWriteMessage(preparedCmd,
				index);
		short service = ConnectionManager.getInstance().deviceType;
		if (isNoServiceBound()) {
			sendErrorMessage(NO_SERVICE_BOUND);
			Log.e(TAG, "No service bound");

		} else {
			if (AppSettings.getInstance().isAsciiMode()) {
				commandBytes = (byte[]) messageByte;
			} else if (AppSettings.getInstance().isRtuMode()) {
				commandShorts = (short[]) messageByte;
			} else {
				Log.e(TAG, "Other service Bound: " + service);
			}

		}
	}

	public final Object sendCommand() {
		Log.d(TAG, "sendCommand()");
		Object sentMessage = null;
		short service = ConnectionManager.getInstance().deviceType;

		if (isNoServiceBound()) {

			if (uiHandler != null) {
				uiHandler.sendEmptyMessage(NO_SERVICE_BOUND);
			}
		} else {
			if (AppSettings.getInstance().isRtuMode()) {
				sentMessage = commandShorts;
			} else if (AppSettings.getInstance().isAsciiMode()) {
				sentMessage = commandBytes;
			} else {
				Log.i(TAG, "Connected to Service: " + service);
			}
		}

		return sentMessage;
	}// sendCommand()

	public final boolean receivedMessageOkay() {
		Log.d(TAG, "receivedMessageOkay()");
		boolean receivedMessageOkay = false;
		if (getIsMessageNull()) {
			Log.i(TAG, "Null message");
			sendErrorMessage(ERROR_INVALID);
		} else {
			Log.d(TAG, "prepareHexMessage()");
			short service = ConnectionManager.getInstance().deviceType;
			int total = 0;
			if (isNoServiceBound()) {
				sendErrorMessage(NO_SERVICE_BOUND);
				Log.e(TAG, "NO_SERVICE_BOUND");

			} else if (AppSettings.getInstance().isAsciiMode()) {
				try {
					System.arraycopy(receivedBytes, 0, receiveBuffer, 0,
							receivedBytes.length);
				} catch (Exception e1) {
					Log.e(TAG, "Exception: " + e1.getMessage());
				}
				int k = 1;
				byte[] hexPair = new byte[2];
				boolean endFound = false;

				// hex pairs up to the CR/LF terminator
				while (k < receiveBuffer.length && k + 1 < 1024) {
					if (receiveBuffer[k + 1] == 0x0A || receiveBuffer[k] == 0x0D) {
						endFound = true;
						break;
					}
					try {
						System.arraycopy(receiveBuffer, k, hexPair, 0, 2);
					} catch (Exception e1) {
						Log.e(TAG, "Exception: " + e1.getMessage());
					}
					rxChars[total] = hexPairToChar(hexPair);
					k += 2;
					total++;
				}
				if (endFound) {
					try {
						System.arraycopy(receiveBuffer, k, hexPair, 0, 2);
					} catch (Exception e) {
						Log.e(TAG, "Exception: " + e.getMessage());
					}
					rxChars[total] = hexPairToChar(hexPair);
				}

			} else if (service == DEVICE_WIFI) {
				int k = 6; // start from address pos
				while ((k < receivedShorts.length)) {
					rxChars[total++] = (char) receivedShorts[k++];
				}
			} else if (service == DEVICE_BT) {
				int k = 0; // start from station number for bluetooth
				while ((k < receivedShorts.length)) {
					rxChars[total++] = (char) receivedShorts[k++];
				}
			} else {
				Log.d(TAG, "Bound to other service");
			}

			Log.d(TAG, "total numbers of bytes received: " + total);
			Log.d(TAG, "Message not null: " + Arrays.toString(rxChars));

			ProtocolMessages.isHighBitSetChar(rxChars[1]);
			ArrayList<Object> exception = checkException(rxChars);
			Message errorMessage;
			if ((Boolean) exception.get(0)) {
				Log.i(TAG, "Message Exception found, sent intent to Download Activity");
				errorMessage = (Message) exception.get(1);
			} else {
				Log.i(TAG, "Check Function Code");
				if (!isFunctionCodeError()) {
					Log.d(TAG, "GOOD MESSAGE");
					return true;
				}
				Log.e(TAG, "Function Code Error");
				errorMessage = new Message();
				errorMessage.what = FUNCTION_CODE_ERR;
			}
			sendUiMessage(errorMessage);

		}

		return receivedMessageOkay;

	}// receivedMessageOkay()

	private ArrayList<Object> checkException(char[] rx) {
		Log.d(PROTOCOL_TAG, "checkException");
		ArrayList<Object> list = new ArrayList<>();
		Message message = new Message();
		message.arg1 = 2;
		boolean isException = true;
		char functionCode = rx[1];
		switch (functionCode) {
		case 0x83:
		case 0x85:
		case 0x90:
		case 0x8A:
		case 0x8B:
			message.what = ProtocolMessages.mapPlcSeriesCode(rx[2]);
			break;
		case 0xE4:
			if (rx[2] == 0x01) {
				message.what = 41;
			} else if (rx[2] == 0x04) {
				message.what = 44;
			}
			break;
		case 0xE7:
			message.what = 71;
			break;
		default:
			isException = false;
			break;
		}
		if (isException) {
			message.arg2 = functionCode;
		}
		list.add(isException);
		list.add(message);
		return list;
	}

	public final void writePlcHiArea() {
		Log.d(TAG, "WritePLC_HiArea()");
		if (sendPointer / 2 == 0x1FF0) {
			Log.d(TAG, "Send Pointer = 16352");
		}
		memoryBuffer = new char[dataBytes.length];
		for (int i = 0; i < dataBytes.length; i++) {
			memoryBuffer[i] = (char) dataBytes[i];
		}

		int amountToTransfer = getDataLength(true);
		if ((sendPointer + amountToTransfer) < endPosition) {
			System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0, amountToTransfer);
			dataLength = amountToTransfer;
			prepareCommandFirstProtocol(sendPointer / 2,
					(int) dataLength / 2, WRITE_HI_AREA);
		} else { // last segment to send
			System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0, (endPosition - sendPointer));
			dataLength = (endPosition - sendPointer);
			prepareCommandFirstProtocol(sendPointer / 2,
					(int) dataLength / 2, WRITE_HI_AREA);
		}
	}

	public final void writeToPLC() {
		transferType = WRITE_REG_AREA;
		int amountToTransfer;
		Log.d(TRACE_TAG, "1703");
		Log.d(TAG, "WriteToPLC()");
		memoryBuffer = new char[dataBytes.length];
		for (int i = 0; i < dataBytes.length; i++) {
			memoryBuffer[i] = (char) dataBytes[i];
		}

		int addr = 0;
		int newIndex = sendPointer / 2;

		amountToTransfer = getDataLength(false);
		if (endPosition > 0x4000) {// 0x4000 = 16384
			Log.d(TAG, "EndPosition > 16384");

			if ((sendPointer / 2 + amountToTransfer) < 0x2000) {
				Log.d(TAG, "SendPointer < 16320");
				System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0, amountToTransfer);
				dataLength = amountToTransfer;
				addr = 0x2000 + newIndex;
				prepareCommandFirstProtocol(addr, (amountToTransfer / 2),
						MODBUS_SET_MULTIPLE_REGISTERS);
			} else {
				if (sendPointer / 2 < 0x2000) {
					Log.d(TAG, "SendPointer < 16384");
					System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0,
							(0x4000 - sendPointer));
					dataLength = (0x4000 - sendPointer);
					addr = 0x2000 + newIndex;
					prepareCommandFirstProtocol(addr, (int) dataLength / 2,
							MODBUS_SET_MULTIPLE_REGISTERS);
				} else {

					if ((sendPointer / 2 + amountToTransfer) < endPosition
							&& (sendPointer + amountToTransfer) <= endPosition) {

						Log.d(TAG,
								"SendPointer/2 + 32 < EndPosition && SendPointer + 32 <= EndPosition");
						System.arraycopy(memoryBuffer, sendPointer, sendBuffer,
								0, amountToTransfer);
						dataLength = amountToTransfer;

						addr = 0x3000 + newIndex;
						prepareCommandFirstProtocol(addr, (amountToTransfer / 2),
								MODBUS_SET_MULTIPLE_REGISTERS);

					} else {// last segment to send

						Log.d(TAG, "else");
						System.arraycopy(memoryBuffer, sendPointer, sendBuffer,
								0, (endPosition - sendPointer));
						dataLength = (endPosition - sendPointer);

						addr = 0x3000 + newIndex;
						prepareCommandFirstProtocol(addr, (int) dataLength / 2,
								MODBUS_SET_MULTIPLE_REGISTERS);
					}
				}// else

			}// else
		} else { // else for EndPosition > 0x4000

			Log.d(TAG, "EndPosition <= 16384");
			if ((sendPointer / 2 + amountToTransfer) < endPosition
					&& (sendPointer + amountToTransfer) <= endPosition) {

				Log.d(TAG,
						"SendPointer /2 + 32 < EndPosition && SendPointer +32 <= EndPosition");
				System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0,
						amountToTransfer);
				dataLength = amountToTransfer;

				addr = 0x2000 + newIndex;
				prepareCommandFirstProtocol(addr, (amountToTransfer / 2),
						MODBUS_SET_MULTIPLE_REGISTERS);

			} else {// last segment to send
				Log.d(TAG, "else");
				System.arraycopy(memoryBuffer, sendPointer, sendBuffer, 0,
						(endPosition - sendPointer));
				dataLength = (endPosition - sendPointer);

				addr = 0x2000 + newIndex;
				prepareCommandFirstProtocol(addr, (int) dataLength / 2,
						MODBUS_SET_MULTIPLE_REGISTERS);
			}

		}// else
		Log.d(TAG, "Send Pointer: " + sendPointer + ", EndPosition: " + endPosition);

	}

	private void writePasswordToPlc() {
		Log.d(TAG, "WritePasswordToPLC()");
		String password = PlcSettings.getInstance().password;

		transferType = START_PASSWORD_LOCK;
		Log.d(TRACE_TAG, "2053");
		if (passwordSubmitted) {

			Log.d(TAG, "Re-Lock Password");
			char[] inputChars = password.toCharArray();
			short[] shortArray = new short[password.length()];
			for (int i = 0; i < password.length(); i++) {
				shortArray[i] = (short) inputChars[i];
			}
			System.arraycopy(shortArray, 0, passwordWords, 0, 4);
			passwordSubmitted = false;

		} else {
			Log.d(TAG, "else");
			byte[] dvzPassword = dvzFile.password;
			short[] shortArr = new short[dvzPassword.length];
			for (int i = 0; i < dvzPassword.length; i++) {
				shortArr[i] = (short) dvzPassword[i];
			}
			System.arraycopy(shortArr, 0, passwordWords, 0, 4);

		}
		wordCount = 4;
		prepareCommandSecondProtocol('d', (char) 0x01, PLC_EXECUTE_PW,
				wordCount);

	}

	private void onUploadDisableResult() {
		Log.d(TAG, "OnUploadDisableResult()");

		if ((rxChars[1] == 0xE4) && (rxChars[2] == 0x01)) {

			noAction();

		} else {
			if (readOnly) {
				onReadOnly();
			} else {
				onSyntaxCheckSignal();
			}
		}

	}

	private int openDvzFile() {
		Log.d(TAG, "OpenDvzFile()");

		int openResult = readDvzFile(PlcSettings.getInstance().fileBytes);
		Log.d(TAG, "CheckOpenFile()");

		String messageString = "";

		if (openResult == 0) {
			messageString = "OPEN FILE ERROR";
		} else if (openResult == 3) {
			messageString = "PROGRAM FILE ERROR";
		}

		if (uiHandler != null && !messageString.isEmpty()) {
			Message message = Message.obtain();
			message.what = INVALID_FILE;
			message.obj = messageString;
			sendUiMessage(message);
			Log.d(TAG, "messageString:" + messageString);
		} else {
			if (uiHandler == null) {
				Log.w(TAG, "CheckOpenFile: mUIHandler is null");
			} else {
				Log.i(TAG, "messageString: is empty");
			}

		}

		return openResult;

	}

	/**
	 * Parses the DVZ file content into {@link #dvzFile}. Returns 0 when the
	 * file is empty or holds no data, 3 for an unsupported program file and 2
	 * when it was read.
	 */
	private int readDvzFile(byte[] fileData) {
		PacketBuffer file = dvzFile;
		Log.d(DVZ_TAG, "readDVZFile");
		if (fileData.length == 0) {
			return 0;
		}
		byte[] buffer = new byte[62];
		short[] commentLength = new short[2];
		byte[] word = new byte[16];
		System.arraycopy(fileData, 0, word, 0, 2);
		short version = PacketBuffer.bytesToShort(word);
		System.arraycopy(fileData, 2, word, 0, 2);
		PacketBuffer.bytesToShort(word);
		if (version >= 130) {
			System.arraycopy(fileData, 4, word, 0, 2);
			PacketBuffer.bytesToShort(word);
			System.arraycopy(fileData, 7, word, 0, 2);
			file.variant = PacketBuffer.bytesToShort(word);
			System.arraycopy(fileData, 9, word, 0, 2);
			PacketBuffer.bytesToShort(word);
			System.arraycopy(fileData, 12, buffer, 0, 16);
			PacketBuffer.unscramble(buffer, 4);
			System.arraycopy(buffer, 0, file.password, 0, 4);
			file.passwordPresent = file.password[0] != 0;
			file.unlockTime = fileData[28] & 0xff;
			int idLength = fileData[29] & 0xff;
			System.arraycopy(fileData, 30, buffer, 0, 16);
			PacketBuffer.unscramble(buffer, idLength);
			char[] idChars = new char[idLength];
			for (int i = 0; i < idLength; i++) {
				idChars[i] = (char) buffer[i];
			}
			file.programId = String.valueOf(idChars);
			int labelLength = fileData[46] & 0xff;
			System.arraycopy(fileData, 47, buffer, 0, 8);
			if (labelLength > 8) {
				labelLength = 8;
			}
			PacketBuffer.unscramble(buffer, labelLength);
			char[] labelChars = new char[labelLength];
			for (int i = 0; i < labelLength; i++) {
				labelChars[i] = (char) buffer[i];
			}
			file.subPassword = String.valueOf(labelChars);
			System.arraycopy(fileData, 55, buffer, 0, 8);
			System.arraycopy(fileData, version < 192 ? 63 : 104, word, 0, 4);
			file.dataSize = PacketBuffer.bytesToInt(word);
			Arrays.fill(buffer, 0, 10, (byte) 0);
			file.hasProgramId = (fileData[67] & 0x10) == 16;
			file.hasSubPassword = word[0] << 7 == 128;
			System.arraycopy(fileData, 68, word, 0, 4);
			long key = (long) (word[0] & 0xff) + (word[1] & 0xff) * 256
					+ (word[2] & 0xff) * 65536
					+ (word[3] & 0xff) * 16777216;
			System.arraycopy(fileData, 72, buffer, 0, 4);
			PacketBuffer.unscramble(buffer, 4);
			System.arraycopy(buffer, 0, word, 0, 4);
			file.downloadTimes = PacketBuffer.bytesToInt(word);
			if (file.dataSize <= 0) {
				return 0;
			}
			if (file.dataSize > fileData.length - 256) {
				return 3;
			}
			System.arraycopy(fileData, 78, word, 0, 4);
			PacketBuffer.bytesToInt(word);
			file.uploadDisabled = fileData[82] == 1;
			getInstance().readOnly = fileData[83] == 1;
			byte[] extraBytes = file.buffer;
			System.arraycopy(fileData, 84, extraBytes, 0, extraBytes.length);
			int position;
			if (file.dataSize > 0) {
				file.dataBytes = new byte[file.dataSize];
				System.arraycopy(fileData, 256, file.dataBytes, 0, file.dataSize);
				int size = file.dataSize;
				position = size + 256;
				byte[] payload = file.dataBytes;
				short key16 = (short) key;
				Log.d(DVZ_TAG, "XorWithKey");
				byte[] decoded = new byte[payload.length];
				char[] keyChars = {(char) (key16 & 0xff), (char) (key16 & 0xff00)};
				for (int i = 0; i < size; i += 2) {
					decoded[i] = (byte) (payload[i] ^ keyChars[0]);
					decoded[i + 1] = (byte) (payload[i + 1] ^ keyChars[0]);
				}
				file.dataBytes = decoded;
			} else {
				position = 256;
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			int registerTotal = PacketBuffer.bytesToInt(word);
			if (registerTotal < 0
					|| registerTotal > (fileData.length - position) / 2) {
				return 3;
			}
			file.registerCount = registerTotal;
			file.registers = new short[registerTotal];
			if (registerTotal > 0) {
				for (int i = 0; i < file.registerCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.registers[i] = PacketBuffer.bytesToShort(word);
				}
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			if ((file.inputCount = PacketBuffer.bytesToInt(word)) > 0) {
				for (int i = 0; i < file.inputCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.inputs[i] = PacketBuffer.bytesToShort(word);
				}
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			if ((file.offsetCount = PacketBuffer.bytesToInt(word)) > 0) {
				for (int i = 0; i < file.offsetCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.offsets[i] = PacketBuffer.bytesToShort(word);
				}
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			if ((file.tableCount = PacketBuffer.bytesToInt(word)) > 0) {
				for (int i = 0; i < file.tableCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.table[i] = PacketBuffer.bytesToShort(word);
				}
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			int extraCount = PacketBuffer.bytesToInt(word);
			file.total = extraCount;
			if (extraCount > 0) {
				short[] extraData = new short[extraCount];
				for (int i = 0; i < file.total; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					extraData[i] = PacketBuffer.bytesToShort(word);
				}
			}
			System.arraycopy(fileData, position, word, 0, 4);
			position += 4;
			int commentTotal = PacketBuffer.bytesToInt(word);
			if (commentTotal != 0) {
				char[] comment = new char[commentTotal];
				for (int i = 0; i < commentTotal; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					comment[i] = file.bytesToChar(word);
				}
				String.valueOf(comment);
			}
		} else {
			// older header layout
			file.downloadTimes = -1;
			System.arraycopy(fileData, 74, word, 0, 2);
			file.variant = file.bytesToChar(word);
			System.arraycopy(fileData, 76, word, 0, 2);
			PacketBuffer.bytesToShort(word);
			if (!FirmwareVersion.setMachineSeriesInfo(file.variant)) {
				return 3;
			}
			System.arraycopy(fileData, 60, file.password, 0, 4);
			byte[] header = file.password;
			file.passwordPresent = header[0] != 0 && header[1] != 0 && header[2] != 0
					&& header[3] != 0;
			System.arraycopy(fileData, 40, word, 0, 2);
			file.dataSize = PacketBuffer.bytesToShort(word);
			System.arraycopy(fileData, 42, word, 0, 4);
			if ((file.registerCount = PacketBuffer.bytesToInt(word)) == 10000) {
				file.inputCount = 200;
				file.offsetCount = 56;
				file.tableCount = 256;
			}
			System.arraycopy(fileData, 46, word, 0, 4);
			int extraCount = file.total = PacketBuffer.bytesToInt(word);
			if (file.dataSize <= 0 && file.registerCount <= 0 && extraCount <= 0) {
				return 0;
			}
			file.hasProgramId = (fileData[82] & 0x10) == 16;
			if (file.dataSize > fileData.length - 256) {
				return 3;
			}
			file.hasSubPassword = word[0] << 7 == 128;
			int position;
			if (file.dataSize > 0) {
				file.dataBytes = new byte[file.dataSize];
				System.arraycopy(fileData, 256, file.dataBytes, 0, file.dataSize);
				position = file.dataSize + 256;
			} else {
				position = 256;
			}
			if (version >= 120) {
				byte[] text = new byte[10];
				char[] textChars = new char[10];
				System.arraycopy(fileData, position, text, 0, 10);
				position += 10;
				for (int i = 0; i < 10; i++) {
					textChars[i] = (char) text[i];
				}
				if ((file.programId = String.valueOf(textChars)).equals("")) {
					file.hasProgramId = false;
				}
				System.arraycopy(fileData, position, text, 0, 10);
				position += 10;
				for (int i = 0; i < 10; i++) {
					textChars[i] = (char) text[i];
				}
				if ((file.subPassword = String.valueOf(textChars)).equals("")) {
					file.hasSubPassword = false;
				}
			}
			int registerTotal = file.registerCount;
			if (registerTotal == 10000) {
				file.registers = new short[registerTotal];
				for (int i = 0; i < file.registerCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.registers[i] = PacketBuffer.bytesToShort(word);
				}
				file.inputs = new short[file.inputCount];
				for (int i = 0; i < file.inputCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.inputs[i] = PacketBuffer.bytesToShort(word);
				}
				file.offsets = new int[file.offsetCount];
				for (int i = 0; i < file.offsetCount; i++) {
					System.arraycopy(fileData, position, word, 0, 4);
					position += 4;
					file.offsets[i] = PacketBuffer.bytesToInt(word);
				}
				file.table = new short[file.tableCount];
				for (int i = 0; i < file.tableCount; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					file.table[i] = PacketBuffer.bytesToShort(word);
				}
			}
			int extraTotal = file.total;
			if (extraTotal > 0) {
				short[] extraData = new short[extraTotal];
				for (int i = 0; i < file.total; i++) {
					System.arraycopy(fileData, position, word, 0, 2);
					position += 2;
					extraData[i] = PacketBuffer.bytesToShort(word);
				}
			}
			int commentPosition = file.dataSize + 276 + file.registerCount + file.inputCount
					+ file.offsetCount + file.tableCount + file.total;
			System.arraycopy(fileData, commentPosition, word, 0, 2);
			commentPosition += 2;
			commentLength[0] = PacketBuffer.bytesToShort(word);
			if (commentLength[0] != 0) {
				char[] comment = new char[commentLength[0]];
				for (int i = 0; i < commentLength[0]; i++) {
					System.arraycopy(fileData, commentPosition, word, 0, 2);
					commentPosition += 2;
					comment[i] = file.bytesToChar(word);
				}
				String.valueOf(comment);
			}
		}
		getInstance().programId = file.programId;
		getInstance().registerCount = file.registerCount;
		getInstance().dataSize = file.dataSize;
		getInstance().dvzPasswordPresent = file.passwordPresent;
		getInstance().tmpCount = file.total;
		getInstance().dataBytes = file.dataBytes;
		return 2;
	}

	public final char hexPairToChar(byte[] digits) {
		char total = 0;
		char[] chars = new char[2];
		for (int k = 0; k < 2; k++) {
			chars[k] = (char) digits[k];
		}

		for (int i = 0; i < 2; i++) {
			if (chars[i] >= '0' && chars[i] <= '9') {
				int val = chars[i] - '0';
				total += val * (16 - (i * 15));
			} else if (chars[i] >= 'A' && chars[i] <= 'F') {
				int val = chars[i] - 'A' + 10;
				total += val * (16 - (i * 15));
			}
		}
		return total;
	}

	public void sendErrorMessage(int errorCode) {
		Log.d(TAG, "sendErrorMessage()");
		boolean sendError = true;
		switch (errorCode) {
		case 27:
		case 28:
		case 29:
		case 30:
			sendError = false;
			break;
		default:
			break;
		}
		if (sendError) {
			if (uiHandler != null) {
				uiHandler.sendEmptyMessage(errorCode);
			}
			downloading = false;
			purgeDownloading();
		}
	}// sendErrorMessage()

	public final void sendUiMessage(Message message) {
		Log.d(TAG, "sendErrorMessage()");
		if (uiHandler == null) {
			Log.e(TAG, " Handler is null, can not send messages");
		} else {
			uiHandler.sendMessage(message);
		}
		downloading = false;
		purgeDownloading();
	}// sendUiMessage

	public final void purgeDownloading() {
		Log.d(TAG, "purgeDownloading()");
		if (downloading && (getProgressPercent() == 100)) {
			updateDownloadProgress(10, 10);
		}

		retryCount = 0;
		transferType = NO_TRANS;
		Log.d(TRACE_TAG, "2300");
		stationNumber = 0;
		nullifySendMessage();
	}// PurgeDownloading()

	private boolean getIsMessageNull() {
		Log.d(TAG, "getIsMessageNull()");
		short service = ConnectionManager.getInstance().deviceType;
		boolean isNull = true;
		if (isNoServiceBound()) {
			Log.e(TAG, "NO_SERVICE_BOUND");
		} else {
			Log.i(TAG, "Service bound: " + service);
			if (AppSettings.getInstance().isRtuMode() && (receivedShorts == null)) { // modbus
																			// mode
				isNull = true;
			} else if (AppSettings.getInstance().isAsciiMode()
					&& (receivedBytes == null)) {// ascii
															// mode
				isNull = true;
			} else {
				isNull = false;
			}
		}

		return isNull;
	}

	public final boolean isNoServiceBound() {
		return ConnectionManager.getInstance().deviceType == NO_SERVICE_TYPE;
	}

	public void setStationNumber(int stationNumber) {
		Log.d(TAG, "setStationNumber: " + stationNumber);
		this.stationNumber = stationNumber;
	}

	public void updateDownloadProgress(int beforeData, int afterData) {

		if (uiHandler != null) {
			Message message = Message.obtain();

			int dataPercent = getProgressPercent();
			if (beforeData > 10) {
				beforeData = 10;
			}
			if (afterData > 10) {
				afterData = 10;
			}

			int downloadProgress = dataPercent * 80 / 100 + beforeData
					+ afterData;

			Log.d(TAG, "Percentage:" + downloadProgress);
			message.what = UPS;
			message.obj = downloadProgress;
			uiHandler.dispatchMessage(message);
		} else {
			Log.d(TAG, "updateDownloadProgress: mUIHandler is null");
		}
	}

	public int getProgressPercent() {

		Log.d(TAG, "SendPointer:" + sendPointer + " EndPosition:" + endPosition);
		if (sendPointer > 0 && endPosition > 0) {
			if (sendPointer >= endPosition) {
				return 100;
			}
			return (sendPointer * 100) / endPosition;

		} else {
			return 0;
		}

	}// getProgressPercent

	public final short[] stringToShorts(String message) {
		short[] numArr = new short[message.length()];
		char[] charArr = message.toCharArray();

		for (int i = 0; i < message.length(); i++) {
			numArr[i] = (short) charArr[i];
		}
		return numArr;
	}// stringToShorts(...)

	private boolean isFunctionCodeError() {
		boolean functioncodeError = true;
		Log.d(TAG, "isFunctionCodeError()");
		if (AppSettings.getInstance().isAsciiMode()) {
			if (((commandBytes[3] == receivedBytes[3]) && (commandBytes[4] == receivedBytes[4]))) {
				Log.d(TAG, "No Function Error");
				functioncodeError = false;
			} else {
				Log.e(TAG, "Function Error");
				functioncodeError = true;
			}

		} else if (AppSettings.getInstance().isRtuMode()) {
			if ((ConnectionManager.getInstance().deviceType == DEVICE_WIFI)) {
				if ((commandShorts[7] == receivedShorts[7])) {
					functioncodeError = false;
				} else if ((receivedShorts[7] == (commandShorts[7] + 128))) {
					functioncodeError = true;
					Log.e(TAG, "Function Exception");
				} else {
					functioncodeError = true;
					Log.e(TAG, "Function Code Error");
				}
			} else if (commandShorts[1] == receivedShorts[1]) {
				functioncodeError = false;
			} else {
				if ((receivedShorts[1] == (commandShorts[1] + 128))) {
					functioncodeError = true;
					Log.e(TAG, "Function Exception");
				} else {
					functioncodeError = true;
					Log.e(TAG, "Function Code Error");
				}

			}
		}
		return functioncodeError;
	}

}
