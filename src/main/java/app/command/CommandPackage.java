/*
 * Holds one queued command: an action group, an integer-keyed argument map, an optional Messenger
 * for replies, a connection key and the next sub-action number. Both constructors start the
 * sub-action at group*1000+1, so group 3 starts at 3001. The map passed in is stored by reference,
 * so argument changes made through the package are seen by anyone else holding that map.
 */
package app.command;

import android.os.Messenger;
import android.util.Log;

import java.util.HashMap;

public class CommandPackage {

	/**
	 * package command action group
	 */
    public int group;
	/**
	 * Stays 0 when the three-argument constructor is used.
	 */
	public int connectionKey = 0;

	/**
	 * send message to target recvMessenger
	 */
	public Messenger recvMessenger = null;

	public int nextSubAction;
	/**
	 * Null until setSendMessage is called; getSendMessage returns whatever was last set.
	 */
	public short []sendMessage;

    //id is key, value is value
	public HashMap<Integer, Object> arguments;
	
	public CommandPackage(int command, HashMap<Integer, Object> arguments, Messenger recvMessenger) {
        Log.d("Examplecorp.CommandPackage", "CommandPackage");
	    this.group = command;
	    this.arguments = arguments;
        this.recvMessenger = recvMessenger;
        this.nextSubAction = 1 + this.group * 1000;
	}

    public CommandPackage(int command, HashMap<Integer, Object> arguments, Messenger recvMessenger, int connectionKey) {
        Log.d("Examplecorp.CommandPackage", "CommandPackage");
        this.group = command;
        this.arguments = arguments;
        this.recvMessenger = recvMessenger;
        this.connectionKey = connectionKey;
        this.nextSubAction = 1 + this.group * 1000;
    }
	
	public void addArgument(int id, Object value) {
        Log.d("Examplecorp.CommandPackage", "addArgument");
		// Replaces any value already stored under the same id.
		arguments.put(id, value);
	}
	
	public Object getArgument(int id) {
        Log.d("Examplecorp.CommandPackage", "getArgument");
	    // A missing id logs an error and returns null, so callers that cast the result to int must
	    // only ask for ids that were set.
	    if (!arguments.containsKey(id)) {
			Log.e("Examplecorp", "getArgument fail. key:"+id);
			return null;
		}
	    return arguments.get(id);
	}

	public Messenger getRecvMessenger() {
        Log.d("Examplecorp.CommandPackage", "getRecvMessenger");
		return recvMessenger;
	}

    public short[] getSendMessage() {
        Log.d("Examplecorp.CommandPackage", "getSendMessage");
        return sendMessage;
    }

    /**
     * Overwrites the sub-action with no check against the group.
     */
    public void setNextCommandSubAction(int subAction) {
        Log.d("Examplecorp.CommandPackage", "setNextCommandSubAction");
        this.nextSubAction = subAction;
    }

    public void setSendMessage(short []sendMessage){
        Log.d("Examplecorp.CommandPackage", "setSendMessage");
        this.sendMessage = sendMessage;
    }
}
