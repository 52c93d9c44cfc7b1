/*
 * Records push-to-talk voice messages and sends them once they are converted. ACTION_DOWN starts a
 * background thread that streams microphone PCM into a cache file. ACTION_UP or ACTION_CANCEL
 * stops and joins that thread, then either discards a short take or hands the file on. The
 * post-record callback may ask for a group type first. Then send builds the message, converts the
 * PCM to WAV on an AsyncTask and stores the message through SyncService. Touches start a recording
 * only between start and stop.
 */
package me.blip.messenger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import me.blip.BaseActivity;
import me.blip.ContactsActivity;
import me.blip.Events;
import me.blip.R;
import me.blip.store.ContactResource;
import me.blip.store.MessageResource;
import me.blip.store.PendingMessageResource;
import me.blip.sync.SyncService;

/**
 * Records a voice message while the hold-and-speak button is held down and sends it when the
 * button is released.
 */
public class VoiceMessenger implements View.OnTouchListener {

    /**
     * Runs after a recording. ContactsActivity asks for the group type when there are several
     * recipients and calls back with it.
     */
    public interface PostRecordCallback {
        /**
         * showGroupTypeDialog is true only when the messenger's own group type is
         * GROUP_TYPE_UNDEFINED. The implementer must call sendMessageCallback, passing 0 to keep
         * that group type; if it never does, the PCM file is never converted or deleted.
         */
        void run(boolean showGroupTypeDialog,
                ContactsActivity.SendMessageCallback sendMessageCallback);
    }

    private static final String LOG_PREFIX = "VoiceMessenger";
    /**
     * Used both for capturing and for telling ffmpeg the input rate, so the two always agree.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * Recordings shorter than this hold no speech and are discarded.
     */
    private static final long MIN_RECORDING_MILLIS = 500;

    private final BaseActivity activity;
    private final ViewGroup recordPanel;
    private final SyncService syncService;
    private final String fromUserId;
    private final String normalizedUids;
    private final String fullName;
    private final String firstName;
    private final String lastName;
    private final String toName;
    private final int groupType;
    private final PostRecordCallback postRecordCallback;
    private final Set<ContactResource> contacts;

    /**
     * ready is set by start and stop. recording is volatile because the recording thread polls it
     * while the touch handler clears it.
     */
    private boolean ready = false;
    private volatile boolean recording = false;
    private Thread recordingThread;
    /**
     * Replaced by every new recording. finishRecording therefore copies it into a final local
     * before handing it to the send callback.
     */
    private File pcmFile;

    public VoiceMessenger(BaseActivity activity, ViewGroup recordPanel, SyncService syncService,
            String fromUserId, String normalizedUids, String fullName, String firstName,
            String lastName, String toName, int groupType, PostRecordCallback postRecordCallback,
            Set<ContactResource> contacts) {
        this.activity = activity;
        this.recordPanel = recordPanel;
        this.syncService = syncService;
        this.fromUserId = fromUserId;
        this.normalizedUids = normalizedUids;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.toName = toName;
        this.groupType = groupType;
        this.postRecordCallback = postRecordCallback;
        this.contacts = contacts;
    }

    public void start() {
        ready = true;
    }

    /**
     * Ends a recording under way, discarding it.
     */
    public void stop() {
        ready = false;
        // stopRecording joins the recording thread before the delete, so the file is closed and
        // nothing writes to it afterwards.
        if (recording) {
            stopRecording();
            pcmFile.delete();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second ACTION_DOWN during a recording is ignored, so only one recording thread
                // runs at a time.
                if (ready && !recording) {
                    startRecording();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    stopRecording();
                    // The duration comes from the event's own timestamps, not from a clock read
                    // here. For example, down at 1000 and up at 1400 gives 400 ms.
                    finishRecording(event.getEventTime() - event.getDownTime());
                }
                break;
        }
        // The button itself still handles the touch, so it shows its pressed state.
        return false;
    }

    private void startRecording() {
        recordPanel.setVisibility(View.VISIBLE);
        activity.saveEvent(Events.RECORDING_START);
        // A timestamped name gives each take its own file, so a take that is still converting is
        // not overwritten by the next one.
        pcmFile = new File(activity.getCacheDir(), "recording_" + System.currentTimeMillis() + ".pcm");
        // Set before the thread starts, so the thread's loop does not exit at once.
        recording = true;
        recordingThread = new Thread(new Runnable() {
            public void run() {
                record(pcmFile);
            }
        });
        recordingThread.start();
    }

    /**
     * Reads 16-bit mono PCM from the microphone into the file until recording stops.
     */
    private void record(File file) {
        // getMinBufferSize returns a negative code for an unsupported format. Taking the max with
        // 1024 keeps the size positive and at least 1 KB.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1024);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            audioRecord.startRecording();
            while (recording) {
                // Reads of zero or less, which are empty or error results, write nothing. The loop
                // ends only when stopRecording clears the flag.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            out.close();
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to record.", e);
        } finally {
            // The finally releases the microphone even when the file could not be opened.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private void stopRecording() {
        recording = false;
        try {
            // join waits until record has closed the file and released the recorder, so the caller
            // can delete or convert the file right after.
            recordingThread.join();
        } catch (InterruptedException e) {
            Log.e(LOG_PREFIX, "Interrupted while stopping the recording.", e);
        }
        recordPanel.setVisibility(View.GONE);
    }

    private void finishRecording(long durationMillis) {
        // A 300 ms tap, for example, is below the 500 ms minimum: it is logged as discarded and
        // its file is deleted.
        if (durationMillis < MIN_RECORDING_MILLIS) {
            activity.saveEvent(Events.RECORDING_DISCARDED);
            pcmFile.delete();
            return;
        }
        activity.saveEvent(Events.RECORDING_SUCCESSFUL);

        final File recordedFile = pcmFile;
        ContactsActivity.SendMessageCallback sendMessageCallback =
                new ContactsActivity.SendMessageCallback() {
                    public void run(int chosenGroupType) {
                        // 0 means no group type was chosen, so the messenger's own one stands. For
                        // example, run(0) with groupType GROUP_TYPE_BROADCAST sends a broadcast.
                        send(recordedFile, chosenGroupType == 0 ? groupType : chosenGroupType);
                    }
                };
        if (postRecordCallback != null) {
            postRecordCallback.run(groupType == MessageResource.GROUP_TYPE_UNDEFINED,
                    sendMessageCallback);
        } else {
            // Without a post-record callback, the message goes out at once with the constructor's
            // group type.
            sendMessageCallback.run(0);
        }
    }

    private void send(final File recordedFile, final int sendGroupType) {
        final MessageResource message;
        if (sendGroupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
            // Carries the contacts, so the store creates the group before saving the message.
            message = new PendingMessageResource(activity, fromUserId, normalizedUids, fullName,
                    firstName, lastName, toName, sendGroupType, contacts);
        } else {
            message = new MessageResource(activity, fromUserId, normalizedUids, fullName,
                    firstName, lastName, toName, sendGroupType);
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The WAV is written straight to the message's mediaFile. The PCM file is deleted
                // whether or not the conversion worked.
                boolean converted = AudioConverter.convertPCMToWav(activity, recordedFile,
                        SAMPLE_RATE, message.mediaFile);
                recordedFile.delete();
                return converted;
            }

            @Override
            protected void onPostExecute(Boolean converted) {
                // On failure, the message is never saved or synced and no toast shows; only the
                // log records it.
                if (!converted) {
                    Log.e(LOG_PREFIX, "Unable to convert the recording.");
                    return;
                }
                syncService.saveResource(message);
                syncService.requestSync();
                // Broadcasts get a generic confirmation, while every other group type names
                // toName.
                String sentText = sendGroupType == MessageResource.GROUP_TYPE_BROADCAST
                        ? activity.getString(R.string.message_sent_broadcast)
                        : activity.getString(R.string.message_sent_to, toName);
                Toast.makeText(activity, sentText, Toast.LENGTH_SHORT).show();
            }
        }.execute((Void) null);
    }
}
