/*
 * Holds one command code to be run once a service binds.
 */
package app.model;

public class PendingCommand {

    public short code = 0;

    public PendingCommand(short code) {
        this.code = code;
    }
}
