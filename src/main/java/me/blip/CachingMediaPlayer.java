/*
 * Plays a message's audio from a file in the activity's cache directory, named by the message's
 * global id, through one MediaPlayer that each play call replaces. When that file is absent, a
 * toast is shown on the UI thread and the RemoteResourceManager is asked for the attachment, while
 * playback is still attempted. The isPlaying flag is shared by play, stop, the completion callback
 * and isPlaying(). close releases both the player and the manager.
 */
package me.blip;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.blip.store.RemoteResourceManager;

/**
 * Attempts to load messages from the cache before hitting the network.
 */
public class CachingMediaPlayer {

  private static final String LOG_PREFIX = "CachingMediaPlayer";

  private boolean isPlaying = false;
  private final Activity activity;
  private MediaPlayer mediaPlayer;
  private final RemoteResourceManager remoteResourceManager;

  public CachingMediaPlayer(Activity activity) {
    this.activity = activity;
    this.remoteResourceManager = new RemoteResourceManager(activity);
  }

  public void play(String globalId, final OnCompletionListener listener) {
    isPlaying = true;
    // Each play releases the previous player before creating a new one, so only one player
    // instance is held at a time.
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    mediaPlayer = new MediaPlayer();
    // Wraps the caller's listener so that the flag is cleared before the caller is notified.
    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        isPlaying = false;
        listener.onCompletion(mp);
      }
    });
    // For example, the id "abc" maps to <cacheDir>/abc.
    String filename = activity.getCacheDir() + "/" + globalId;
    File mediaFile = new File(filename);
    if (!mediaFile.exists()) {
      showDownloadToast();

      // Make it available later...
      remoteResourceManager.getMessageAttachment(globalId);
    } else {
      Log.d(LOG_PREFIX, "Playing audio file of size: " + mediaFile.length());
    }
    if (isPlaying) {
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
        Log.e(LOG_PREFIX, "Unable to play file: "  + globalId, e);
        isPlaying = false;
      } catch (IllegalStateException e) {
        Log.e(LOG_PREFIX, "Unable to play file: " + globalId, e);
        isPlaying = false;
      } catch (FileNotFoundException e) {
        Log.e(LOG_PREFIX, "Unable to play file: " + globalId, e);
        isPlaying = false;
      } catch (IOException e) {
        // Only an I/O failure deletes the cached file, so the next play for this id takes the
        // missing-file path and requests the attachment again.
        Log.e(LOG_PREFIX, "Unable to play file: " + globalId, e);
        isPlaying = false;
        mediaFile.delete();
      }
    }
  }

  private void showDownloadToast() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(activity, R.string.downloading_message,
            Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  public void stop() {
    // The flag guard also keeps stop from touching mediaPlayer before the first play, while it is
    // still null.
    if (isPlaying) {
      mediaPlayer.stop();
      isPlaying = false;
    }
  }

  public boolean isPlaying() {
    return isPlaying;
  }

  public void close() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    remoteResourceManager.close();
  }

}
