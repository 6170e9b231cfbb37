/*
 * Plays one of the bundled asset ringtones through a MediaPlayer owned by each instance and stops
 * it automatically after a set time. A single static Handler serves every instance: each playback
 * posts a delayed message carrying its own instance, and stop() releases that instance's player.
 * Calls should come from one thread, since the player field is not guarded.
 */
package com.lorrarex.pandora.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import java.io.IOException;
import java.util.Random;

public class RingUtil {
    /**
     * Parallel to ringtoneDurations: the same index gives a file and its length in milliseconds.
     */
    private static final String[] ringtoneFileNames = {
            "aiwoyipalema3.mp3",
            "buduinidelianfuze4.mp3",
            "fajiaoyongyuanbugou4.mp3",
            "hahahanidelian4.mp3",
            "liangxianideyan3.mp3",
            "yongyuandeguize3.mp3",
            "zainiubidexiaobang4.mp3"
    };
    private static final int[] ringtoneDurations = {
            3000, 4000, 4000, 4000, 3000, 3000, 4000
    };
    private static final long[] vibratePattern = {
            1000, 1000
    };

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /**
     * Returns the chosen duration so the caller knows when the auto-stop will fire.
     */
    public int playRandomRingtone(Context context, boolean loop) {
        int index = pickRandomIndex();
        playAsset(context, ringtoneFileNames[index], loop, ringtoneDurations[index]);
        return ringtoneDurations[index];
    }

    /**
     * Handler to complete ringing.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RingUtil ringUtil = (RingUtil) msg.obj;
            ringUtil.stop();
        }
    };

    public void playAsset(Context context, String filename, boolean loop, long duration) {
        // The auto-stop is scheduled before setup, so it still fires and stops this instance even
        // if loading the asset fails. An earlier playback's pending auto-stop is dropped first.
        handler.removeMessages(0, this);
        // A duration of zero or less schedules nothing, so a looping sound then plays until stop()
        // is called.
        if (duration > 0) {
            Message msg = handler.obtainMessage(0, this);
            handler.sendMessageDelayed(msg, duration); // duration is in milliseconds
        }
        // A reused player must be reset to its idle state before setDataSource can be called
        // again.
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        mediaPlayer.setLooping(loop);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This is a transient focus request with no listener, so focus changes are not reported
        // back to this class.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        AssetFileDescriptor file = null;
        try {
            file = context.getAssets().openFd(filename);
            // openFd returns a region inside the packaged file, so the offset and length are
            // needed to read only this asset.
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            // already closed; only a failed setup is closed again below
            file = null;
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != file) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releasing and clearing the player means the next playAsset builds a fresh MediaPlayer. It
     * also cancels any vibrator and removes a pending auto-stop so it cannot fire later.
     */
    public void stop() {
        handler.removeMessages(0, this);
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != vibrator) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private int pickRandomIndex() {
        Random random = new Random();
        // The bound is exclusive, so every ringtone, the last included, can be chosen.
        return random.nextInt(ringtoneFileNames.length);
    }
}
