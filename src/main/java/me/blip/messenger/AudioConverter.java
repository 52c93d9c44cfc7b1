/*
 * Converts raw 16-bit mono recordings to WAV by running a bundled ffmpeg executable as a child
 * process. writeFFMPEGBin copies the binary from the app's assets into the private files dir once.
 * convertPCMToWav calls writeFFMPEGBin before every conversion, so callers need no setup step. A
 * conversion blocks the calling thread until ffmpeg exits.
 */
package me.blip.messenger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns recorded PCM into WAV with the ffmpeg executable that the app ships as its "ffmpeg" asset.
 */
public class AudioConverter {
    private static final String LOG_PREFIX = "AudioConverter";
    private static final String FFMPEG = "ffmpeg";

    /**
     * Writes the ffmpeg asset to the app's files dir and makes it executable. Does nothing once the
     * file is there.
     */
    public static synchronized void writeFFMPEGBin(Context context) {
        // The copy lives under getFilesDir, so it lasts across runs and the exists check makes
        // later calls return at once. A failed copy is deleted below, so the next call tries
        // again.
        File bin = new File(context.getFilesDir(), FFMPEG);
        if (bin.exists()) {
            return;
        }
        try {
            InputStream in = context.getAssets().open(FFMPEG);
            OutputStream out = new FileOutputStream(bin);
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // Without the execute bit, the ProcessBuilder in convertPCMToWav could not start the
            // file.
            bin.setExecutable(true);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to write ffmpeg.", e);
            bin.delete();
        }
    }

    /**
     * Converts 16-bit mono PCM at the given sample rate into a WAV file. Blocking.
     *
     * @return true if ffmpeg succeeded and the WAV file exists
     */
    public static boolean convertPCMToWav(Context context, File pcmFile, int sampleRate,
            File wavFile) {
        writeFFMPEGBin(context);
        String bin = new File(context.getFilesDir(), FFMPEG).getAbsolutePath();
        try {
            // -y overwrites an existing wavFile. -f s16le, -ar and -ac 1 describe the headerless
            // input as signed 16-bit little-endian mono at sampleRate, e.g. 8000 from
            // VoiceMessenger. The output is forced to WAV. Stderr is merged into stdout so that
            // one stream carries all messages.
            Process process = new ProcessBuilder(bin, "-y", "-f", "s16le",
                    "-ar", Integer.toString(sampleRate), "-ac", "1",
                    "-i", pcmFile.getAbsolutePath(), "-f", "wav", wavFile.getAbsolutePath())
                    .redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[1024];
            // The output is read to its end before waitFor; otherwise ffmpeg can block on a full
            // pipe and never exit.
            while (output.read(buffer) != -1) {
                // ffmpeg's messages are only drained.
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(LOG_PREFIX, "ffmpeg failed with exit code " + exitCode);
                return false;
            }
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to run ffmpeg.", e);
            return false;
        } catch (InterruptedException e) {
            Log.e(LOG_PREFIX, "Interrupted while converting.", e);
            return false;
        }
        // Exit code 0 alone is not taken as success: the output file must also exist.
        return wavFile.exists();
    }
}
