/*
 * Stand-in for the main reader app's SpeakService, a host program that is not part of this
 * project: a plain Messenger service that answers the plug-in's requests so that its code can run.
 */
package com.weldabex.avar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SpeakService extends Service {
    /** Answered to request 200. */
    public int version = 10130400;
    public int sentence;
    public int article;
    /** The replyTo of the last request 200. */
    public Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    client = msg.replyTo;
                    reply(Message.obtain(null, 200, version, msg.arg2));
                    break;
                case 300:
                    reply(Message.obtain(null, 104));
                    break;
                case 301:
                    reply(Message.obtain(null, 105));
                    break;
                case 303:
                    sentence++;
                    break;
                case 304:
                    sentence--;
                    break;
                case 305:
                    article += msg.arg1;
                    break;
                case 306:
                    article -= msg.arg1;
                    break;
            }
        }
    });

    /** Sends a message to the client, here also to tell it 102 (stopped) or 106 (going away). */
    public void reply(Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
