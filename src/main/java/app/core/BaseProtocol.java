package app.core;

import app.command.CommandPackage;

import java.util.ArrayList;

/**
 * A protocol engine: builds the next frame of a command from the reply to the last one.
 */
public abstract class BaseProtocol {
    public abstract ArrayList<Object> getNextCommand(short[] recvHexCode, CommandPackage commandPackage);
}
