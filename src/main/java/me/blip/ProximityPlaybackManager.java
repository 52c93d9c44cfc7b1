/*
 * Plays cached voice messages through a MediaPlayer, sending audio to a headset, the speakerphone
 * or the earpiece, and in earpiece mode waits until the proximity sensor reads near before
 * starting. play looks for a cache file named by the message id, downloads it through
 * RemoteResourceManager if it is missing, then hands off to playInCurrentMode. The inner
 * ProximitySensor keeps one-shot Runnables for the near and far states and runs them when a sensor
 * reading flips the state. stopPlayback resets all flags, clears those queues and defers the wake
 * lock release until the sensor reads far. Autoplay chains messages by asking the data source for
 * the next id after each one completes.
 */
package me.blip;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.blip.store.RemoteResourceManager;

/**
 * Manages playback with proximity trigger.
 */
public class ProximityPlaybackManager {

    private final static String LOG_PREFIX = "ProximityPlaybackManager";

    private final Context context;
    private final ProximitySensor proximitySensor;
    private final PowerManager.WakeLock proximityWakeLock;
    private final PlaybackListener playbackListener;
    private final AutoPlayDataSource autoPlayDataSource;
    private final RemoteResourceManager remoteResourceManager;

    /**
     * Non-null only while a download started by play is pending; the completion handler sets it
     * back to null, and stopPlayback cancels it if it is still set.
     */
    private AsyncTask<?, ?, ?> downloadTask;

    /**
     * A new player is created for each message in playDownloadedMessage, then released and set to
     * null on stop or before the next autoplay message.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Id of the message in progress, which also names its cache file; null after stopPlayback.
     */
    private String currentGlobalId;

    /**
     * When set, finishPlaying fetches the next message instead of stopping.
     */
    private boolean isAutoPlaying = false;
    /**
     * Gates enableSpeaker and disableSpeaker: while false they only record the mode, so the
     * constructor's call touches neither the wake lock nor audio routing.
     */
    private boolean isPlaying = false;
    private boolean isSpeakerOn;

    public interface PlaybackListener {
        public void onPlaybackStop(String globalId);
        public void onPlaybackStart(String globalId);
        public void onDownloadStart(String globalId);
        public void showProximityAlert();
        public void hideProximityAlert();
    }

    public interface AutoPlayDataSource {
        public String getNextAutoPlayMessage();
    }

    public ProximityPlaybackManager(Context context, PlaybackListener playbackListener,
            AutoPlayDataSource autoPlayDataSource, boolean isSpeakerOn) {

        this.isSpeakerOn = isSpeakerOn;
        this.context = context;
        this.playbackListener = playbackListener;
        this.autoPlayDataSource = autoPlayDataSource;

        this.remoteResourceManager = new RemoteResourceManager(context);
        this.proximitySensor = new ProximitySensor();

        PowerManager powerManager = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        proximityWakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getName());

        if (isSpeakerOn) {
            enableSpeaker();
        } else {
            disableSpeaker();
        }
    }

    /**
     * Both flags are set before the lock-screen check so that stopPlayback, reached when the
     * device is locked or the source returns null, has a consistent state to reset and reports a
     * stop.
     */
    public void startAutoPlay() {
        isAutoPlaying = true;
        isPlaying = true;

        // don't bother autoplaying if phone is locked
        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
                boolean inKeyguard = keyguardManager.inKeyguardRestrictedInputMode();
        if (inKeyguard) {
            stopPlayback();
        } else {
            final String autoPlayGlobalId = autoPlayDataSource.getNextAutoPlayMessage();
            if (autoPlayGlobalId != null) {
                play(autoPlayGlobalId);
            } else {
                stopPlayback();
            }
        }
    }

    /**
     * If the cache file exists, playback begins at once. Otherwise the listener gets
     * onDownloadStart, and the download callback either calls playInCurrentMode or, on failure,
     * stopPlayback.
     */
    public void play(String globalId) {
        isPlaying = true;
        this.currentGlobalId = globalId;

        if (isDownloaded(globalId)) {
            playInCurrentMode();
        } else {
            Log.d(LOG_PREFIX, "Downloading: " + currentGlobalId);
            playbackListener.onDownloadStart(currentGlobalId);

            downloadTask = remoteResourceManager.getMessageAttachmentAsync(currentGlobalId,
                    new RemoteResourceManager.GetMessageAttachmentHandler() {

                @Override
                public void onDownloadComplete(boolean success) {
                    // Cleared before branching so that a stopPlayback in either branch does not
                    // cancel a task that has already finished.
                    downloadTask = null;
                    if (success) {
                        playInCurrentMode();
                    } else {
                        stopPlayback();
                    }
                }
            });
        }
    }

    /**
     * Switching to the speaker mid-playback hides the alert and drops the proximity wake lock, so
     * the screen no longer blanks near the face.
     */
    public void enableSpeaker() {
        isSpeakerOn = true;
        if (isPlaying) {
            playbackListener.hideProximityAlert();
            if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            // explicitly clear since triggered might change from now that we release wakelock
            proximitySensor.flushCallbacks(true);
        }
    }

    /**
     * While playing, holding the PROXIMITY_SCREEN_OFF wake lock lets the system blank the screen
     * at the ear, and MODE_IN_CALL routes audio to the earpiece.
     */
    public void disableSpeaker() {
        isSpeakerOn = false;
        if (isPlaying) {
            playbackListener.showProximityAlert();
            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Works whether or not a download or player exists. It reports onPlaybackStop with the id that
     * was current before the reset, then drops pending sensor callbacks and audio routing.
     */
    public void stopPlayback() {
        if (downloadTask != null) {
            downloadTask.cancel(false);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            releaseMediaPlayer();
        }
        playbackListener.hideProximityAlert();
        Log.d(LOG_PREFIX, "Playback stop: " + currentGlobalId);
        playbackListener.onPlaybackStop(currentGlobalId);
        isAutoPlaying = false;
        isPlaying = false;
        currentGlobalId = null;
        proximitySensor.clearCallbacks();

        // release speaker mode
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // releasing wakelock should happen in callback
        if (proximityWakeLock.isHeld()) {
            proximitySensor.waitForProximitySensor(false, new Runnable() {
                public void run() {
                    if (proximityWakeLock.isHeld()) {
                        proximityWakeLock.release();
                    }
                }
            });
        }
    }

    /**
     * Requires mediaPlayer to be non-null; both callers check or have just used it.
     */
    private void releaseMediaPlayer() {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Unregisters the sensor listener, so queued near or far callbacks never run after this.
     */
    public void close() {
        proximitySensor.shutdown();
        remoteResourceManager.close();
    }

    public boolean isProximitySensorTriggered() {
        return proximitySensor.isTriggered();
    }

    /**
     * A headset takes precedence and plays without changing routing or waiting on the sensor. With
     * the speaker off and no headset, playback waits for the phone to reach the ear.
     */
    private void playInCurrentMode() {
        if (isHeadsetConnected()) {
            playDownloadedMessage();
        } else if (isSpeakerOn) {
            playInSpeakerMode();
        } else {
            playInProximityMode();
        }
    }

    private void playInSpeakerMode() {
        enableSpeaker();
        playDownloadedMessage();
    }

    /**
     * If the sensor already reads near, the message plays immediately; otherwise it starts on the
     * next near reading.
     */
    private void playInProximityMode() {
        disableSpeaker();
        proximitySensor.waitForProximitySensor(true, new Runnable() {
            public void run() {
                playDownloadedMessage();
            }
        });
    }

    private boolean isHeadsetConnected() {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
    }

    /**
     * The stream can be closed right after setDataSource because the player no longer needs that
     * descriptor. prepare is synchronous. FileNotFoundException is caught before IOException, so
     * only other IO failures delete the cached file and force a fresh download on the next play.
     */
    private void playDownloadedMessage() {
        Log.d(LOG_PREFIX, "Playback start: " + currentGlobalId);
        playbackListener.onPlaybackStart(currentGlobalId);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finishPlaying();
            }
        });
        // Same path rule as isDownloaded, so a file found there is the one played.
        String filename = context.getCacheDir() + "/" + currentGlobalId;
        File audioFile = new File(filename);
        try {
            FileInputStream input = new FileInputStream(filename);
            try {
                mediaPlayer.setDataSource(input.getFD());
            } finally {
                input.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_PREFIX, "Unable to play file: " + currentGlobalId, e);
            stopPlayback();
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Unable to play file: " + currentGlobalId, e);
            stopPlayback();
        } catch (FileNotFoundException e) {
            Log.e(LOG_PREFIX, "Unable to play file: " + currentGlobalId, e);
            stopPlayback();
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to play file: " + currentGlobalId, e);
            audioFile.delete();
            stopPlayback();
        }
    }

    /**
     * In autoplay, the finished message is reported as stopped and startAutoPlay picks the next
     * one, which may end in stopPlayback if the source returns null or the device is locked.
     */
    private void finishPlaying() {
        if (isAutoPlaying) {
            releaseMediaPlayer();
            Log.d(LOG_PREFIX, "Downloading: " + currentGlobalId);
            playbackListener.onPlaybackStop(currentGlobalId);
            startAutoPlay();
        } else {
            stopPlayback();
        }
    }

    /**
     * Existence of the file alone counts as downloaded.
     */
    private boolean isDownloaded(String globalId) {
        String filename = context.getCacheDir() + "/" + globalId;
        File audioFile = new File(filename);
        return audioFile.exists();
    }

    /**
     * Registered for its whole life at construction, until shutdown. A reading of exactly 0 counts
     * as near (triggered), and any positive distance counts as far.
     */
    private class ProximitySensor implements SensorEventListener {

        private final SensorManager sensorManager;
        private final Sensor proximitySensor;

        private boolean isTriggered = false;
        /**
         * Each queued Runnable runs at most once, on the next transition into its state.
         */
        private final List<Runnable> triggeredCallbacks = new ArrayList<Runnable>();
        private final List<Runnable> untriggeredCallbacks = new ArrayList<Runnable>();

        public ProximitySensor() {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void shutdown() {
            sensorManager.unregisterListener(this);
        }

        /**
         * Runs the Runnable now if the current state already matches; otherwise it queues it for
         * that state.
         */
        public void waitForProximitySensor(boolean triggered, Runnable runnable) {
            if (isTriggered == triggered) {
                runnable.run();
            } else if (triggered) {
                triggeredCallbacks.add(runnable);
            } else {
                untriggeredCallbacks.add(runnable);
            }
        }

        /**
         * Runs and then empties only the list for the given side. Callbacks queued for the other
         * side stay pending. A copy is run, because a callback that fails calls stopPlayback,
         * which clears the lists.
         */
        public void flushCallbacks(boolean triggered) {
            if (triggered) {
                for (Runnable r : new ArrayList<Runnable>(triggeredCallbacks)) {
                    r.run();
                }
                triggeredCallbacks.clear();
            } else {
                for (Runnable r : new ArrayList<Runnable>(untriggeredCallbacks)) {
                    r.run();
                }
                untriggeredCallbacks.clear();
            }
        }

        /**
         * Drops both queues without running them.
         */
        public void clearCallbacks() {
            triggeredCallbacks.clear();
            untriggeredCallbacks.clear();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only transitions flush: repeated near readings do nothing. For example, a reading of
            // 5.0 while near flushes the far queue, which is how stopPlayback's wake lock release
            // runs. Callbacks see the old isTriggered, because it is updated afterwards.
            if (event.values[0] == 0 && !isTriggered) {
                flushCallbacks(true);
            } else if (event.values[0] > 0 && isTriggered) {
                flushCallbacks(false);
            }
            isTriggered = event.values[0] == 0;
        }

        public boolean isTriggered() {
            return isTriggered;
        }
    }
}
