/*
 * Keeps one process-wide holder for the monitor activity and a Messenger built once around a
 * MonitorMsgHandler. The handlers read the activity back through getInstance(null), so the first
 * call must pass the activity; later arguments are ignored.
 */
package app.command.devicetype;

import android.os.Messenger;

import app.history.MonitorActivity;

public class MessengerHolder {
	public MonitorActivity host = null;
	
	public Messenger messenger = null;
	
	public static MessengerHolder instance = null;
	
	public MessengerHolder(MonitorActivity activity) {
		this.host = activity;
	}
	
	public static MessengerHolder getInstance(MonitorActivity activity) {
		if (instance == null) {
			instance = new MessengerHolder(activity);
		}
		return instance;
	}

	public Messenger getMessenger() {
		if (messenger == null) {
			messenger = new Messenger(new MonitorMsgHandler());
		}
		return messenger;
	}
}
