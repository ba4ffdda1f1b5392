/*
 * Talks to the main app's speaking service through Messengers on behalf of an AvarFbWindow.
 * connect() first asks the main app, through an activity intent, to start the service, then
 * tryConnect retries bindService every 500 ms until it succeeds. On connection, serviceMessenger
 * is set and a version request goes out with a reply callback; playback commands are sent one-way.
 * Incoming messages reach IncomingHandler, which turns them into updatePlayState calls on the
 * window or passes them to the callback stored under the message's request id.
 */
package com.weldabex.avarfloatbtn;

import static com.weldabex.avarfloatbtn.LogHelper.logError;
import static com.weldabex.avarfloatbtn.LogHelper.logErrorWithCause;
import static com.weldabex.avarfloatbtn.LogHelper.logIgnored;
import static com.weldabex.avarfloatbtn.LogHelper.tagOf;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

public class VoiceConnector {
    /**
     * defaultTag returns the same common tag for any class, so the class given here does not
     * change the tag.
     */
    private static final String logTag = tagOf(FbApp.class);

    private AvarFbWindow window; // pointer to the FbWindow using VoiceConnector
    /**
     * Runs once, on the handler's thread, when a message whose arg2 matches its request id
     * arrives.
     */
    public interface ReplyCallback {
        void onReply(Message reply);
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger replyMessenger = new Messenger(new IncomingHandler());

    /**
     * Messenger for communicating with service.
     */
    private Messenger serviceMessenger = null;
    /**
     * Holds the last bindService result; disconnect() only unbinds when it is true.
     */
    private boolean bound = false;


    /**
     * Ids come from incrementAndGet and so start at 1, which leaves an arg2 of 0 meaning that no
     * reply is expected.
     */
    private final AtomicInteger requestIds = new AtomicInteger(0);
    /**
     * Callbacks keyed by request id; each entry is removed when its reply arrives.
     */
    private final SparseArray<ReplyCallback> pendingCallbacks = new SparseArray<ReplyCallback>();

    public VoiceConnector(AvarFbWindow w) {
        window = w;
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes 102, 104 and 105 map to stopped, playing and paused; 101 only stores arg1 in
            // voiceStatus.
            switch (msg.what) {
                case 101:
                    voiceStatus = msg.arg1;
                    break;
                case 102:
                    window.updatePlayState(PlaybackState.STATE_STOPPED, null);
                    break;
                case 104:
                    window.updatePlayState(PlaybackState.STATE_PLAYING, null);
                    break;
                case 105:
                    window.updatePlayState(PlaybackState.STATE_PAUSED, null);
                    break;
                case 106:
                    window.f();
                    break;
                default:
                    // Any other code is treated as a reply; the callback is deleted before it
                    // runs, so a repeated reply with the same id is ignored.
                    final int reqId = msg.arg2;
                    if (reqId > 0) {
                        ReplyCallback cb = pendingCallbacks.get(reqId);
                        if (cb != null) {
                            pendingCallbacks.delete(reqId);
                            cb.onReply(msg);
                        }
                    }
            }
        }
    }

    /**
     * Create an enveloped message for Avar ready to send
     * @param id : message id
     * @param rcb : callback to use on reply, or null
     * @return : created message
     */
    private Message buildRequest(final int id, ReplyCallback rcb)
    {
        // arg2 stays 0 unless a callback is registered below.
        Message msg = Message.obtain(null, id, 0, 0);
        if (rcb != null) {
            int replyId = requestIds.incrementAndGet();
            pendingCallbacks.put(replyId, rcb);
            msg.arg2 = replyId;
            msg.replyTo = replyMessenger;
        } else {
            msg.replyTo = null;
        }
        return msg;
    }

    /**
     * Send Avar request
     * @param what integer id of the request
     * @param cb callback to use on reply
     */
    public void send (final int what, ReplyCallback cb) {
        // Before the service connects, serviceMessenger is null and the send throws; the exception
        // is caught and logged, and nothing is retried.
        try {
            Message msg = buildRequest(what, cb);
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in AVAR_GET_AVAR_VER: ");
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            logIgnored(logTag, "sending AVAR_PLAY message to @Voice");
            // One-way command with no replyTo, so no answer is routed back.
            serviceMessenger.send(Message.obtain(null, 300));
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in play(): ");
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            serviceMessenger.send(Message.obtain(null, 301));
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in pause(): ");
            e.printStackTrace();
        }
    }

    public void nextSentence() {
        try {
            Message msg = buildRequest(303, null);
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in nextSnt(): ");
            e.printStackTrace();
        }
    }

    public void nextArticle() {
        try {
            Message msg = buildRequest(305, null);
            // Both article commands set arg1 to 1, while the sentence commands leave it at 0.
            msg.arg1 = 1;
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in nextArt(): ");
            e.printStackTrace();
        }
    }

    public void prevSentence() {
        try {
            Message msg = buildRequest(304, null);
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in prevSnt(): ");
            e.printStackTrace();
        }
    }

    public void prevArticle() {
        try {
            Message msg = buildRequest(306, null);
            msg.arg1 = 1;
            serviceMessenger.send(msg);
        } catch (Exception e) {
            logErrorWithCause(logTag, e, "Exception in prevSnt(): ");
            e.printStackTrace();
        }
    }

    private int voiceVersion = 0;
    private int voiceStatus = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logIgnored(logTag, "onServiceConnected()...");
            // Once this is set, any pending tryConnect retry returns at once.
            serviceMessenger = new Messenger(service);
            send(200, new ReplyCallback() {
                @Override
                public void onReply(Message reply) {
                    voiceVersion = reply.arg1;
                    // Example: a reply arg1 of 10130399 is below the minimum 10130400 and triggers
                    // the alert; 10130400 or more passes without a message.
                    if (voiceVersion < 10130400) {
                        logError(logTag, "@Voice version is too old, expecting min. ", 10130400, ", found: ", voiceVersion);
                        // The non-null message makes the window open an alert instead of changing
                        // its play state.
                        window.updatePlayState(-1, "Please update the main @Voice app, it's too old.");
                        return;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later commands fall into their catch blocks and a new tryConnect does not
            // return early.
            serviceMessenger = null;
            window.f();
        }
    };

    void connect() {
        // Attempt 0 only asks for the service to start; binding begins at attempt 1.
        tryConnect(0);

    }
    void disconnect() {
        // Unbinds once bound, connected or not; serviceMessenger is not cleared here.
        if (bound) {
            window.unbindService(serviceConnection);
        }
    }

    /**
     * Attempt 0 sends the start command and never binds, so it always schedules attempt 1;
     * attempts 1 to 10 call bindService 500 ms apart and stop at the first success, about 5 s in
     * all.
     */
    private void tryConnect(final int attempt) {
        if (serviceMessenger != null)
            return;
        boolean rslt = false;
        Intent i = new Intent();
        if(attempt == 0) {
            try {
                logIgnored(logTag, "connect(" + attempt + "), trying StartSpeakService");
                i.setAction("com.weldabex.avar.CMD");
                i.putExtra("COMMAND", "StartSpeakService");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                window.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                // Without a matching activity the window shows the update alert, yet the later
                // binding attempts still run.
                window.updatePlayState(-1, "Please update the main @Voice app, it's too old.");
            }
        } else {
            i.setComponent(new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakService"));
            i.putExtra("bindingApp", "com.weldabex.avarfloatbtn");
            // Flag 0 asks for no automatic creation, so the bind only connects once the service is
            // running, which is why attempt 0 asks for it to be started.
            rslt = window.bindService(i, serviceConnection, 0);
            bound = rslt;
            logIgnored(logTag, "bindService(), result=", rslt);
        }
        //try again in .5s a few times if not yet bound:
        if (!rslt) {
            // Gives up after attempt 10 even if never bound; the window then stays unconnected
            // until connect() is called again.
            if (attempt < 10) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryConnect(attempt + 1);
                    }
                }, 500);
            }
        }
    }
}
