/*
 * Gives a test a Messenger whose handler, running on the main looper, copies each incoming Message
 * into a list. await then waits for the first message with a given what code and takes it out of
 * the list, so replies can be taken in any order.
 */
package com.renbevik.Communication.Services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.renbevik.userinterface.MonitorTestSupport;

import java.util.ArrayList;
import java.util.List;

/** Collects what a service sends to a messenger, for the tests of the services' own rules. */
final class Replies {
    final List<Message> received = new ArrayList<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the platform recycles the original once handleMessage
            // returns.
            received.add(Message.obtain(msg));
        }
    });

    /** Waits for the next message with this what and takes it. */
    Message await(int what, long millis) throws InterruptedException {
        Message[] found = new Message[1];
        MonitorTestSupport.waitFor(() -> {
            for (Message m : received) {
                if (m.what == what) {
                    received.remove(m);
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, millis);
        return found[0];
    }
}
