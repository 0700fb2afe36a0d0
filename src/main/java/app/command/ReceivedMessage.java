package app.command;

import android.util.Log;

import app.device.DataConverter;

import app.settings.AppSettings;

public class ReceivedMessage {
    public short [] message = null;
    /**
     * Stays -1 until setReceivedMessage copies the connection's device type.
     */
    public short messageType = -1;

    /**
     * To define received response message. 
     * @param msg
     */
    public void setReceivedMessage(short []msg) {
        Log.d("f", "setReceivedMessage()");
        message = msg;
        messageType = ConnectionManager.getInstance().deviceType;
        Log.d("f", "isReceivedMessageNull()");
        if (message == null) {
            Log.e("f", "Oh! The message is null");
        } else
            Log.d("f", "The message is not null");
    }

    /**
     * get long data only from a given index of the message(hex byteshort array)
     * @param wantIndex
     */
    public long getData(short wantIndex) {
        Log.d("f", "getData");
        return getData(wantIndex, 2, true);
    }

    /**
     * get long data only from a given index and amount.
     * [2, 3, 4, 3, 6] the wantIndex = 1 amount = 2 will get 3, 4
     * @param wantIndex
     */
    public long getData(short wantIndex, int amount) {
        Log.d("f", "getData, amount");
        return getData(wantIndex, amount, true);
    }

    /**
     * Type 22 reads from wantIndex directly. Type 33, or any type outside LE mode, reads two
     * entries per unit from position wantIndex * 2 - 11, e.g. index 6 with amount 2 reads 4
     * entries from 1. Below index 6 that path returns -1. LE mode shifts the index back by 6.
     */
    public long getData(short wantIndex, int amount, boolean highToLow) {
        Log.d("f", "getData, highToLow");
        long data;

		if (messageType == 22)
            data = DataConverter.hexBytesToLong(message, wantIndex, amount, highToLow);
        else {
            if (messageType == 33 || !AppSettings.getInstance().isLeMode()) {
                if (wantIndex < 6) {
                    Log.e("f", "Trying to read non existent data");
                    return -1;
                }
                // two message entries per data unit
                data = DataConverter.hexToInt(message, (short) (wantIndex * 2 - 11), (short) (amount * 2));
            } else
                data = DataConverter.hexBytesToLong(message, (short) (wantIndex - 6), amount, highToLow);
        }
        // The cast narrows to int, so values outside int range wrap even though the method returns
        // long.
        return (int) data;
    }
}
