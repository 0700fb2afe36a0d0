/*
 * States assigned to ConnectionManager.connectionState; a service disconnect resets it to None.
 */
package app.model;

public enum ConnectionState {
    None,
    Monitoring,
    Paused,
    ReadyOnLine,
    Error,
    LoadHistory
}
