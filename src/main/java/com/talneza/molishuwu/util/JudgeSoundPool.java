/*
 * Loads two raw sounds, yes and no, into a SoundPool with at most two streams at once, and plays
 * one of them on each call.
 */
package com.talneza.molishuwu.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.talneza.molishuwu.R;

/**
 * 声音池
 */
public class JudgeSoundPool {

    private SoundPool soundPool;
    private SparseIntArray soundPoolMap = new SparseIntArray();

    @SuppressLint("NewApi")
    public JudgeSoundPool(Context context) {
        // API 21 and later use the builder with media usage and sonification content type; older
        // versions use the legacy constructor on STREAM_MUSIC with quality 0.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        // load is asynchronous, so a play call made before loading finishes produces no sound.
        soundPoolMap.put(1, soundPool.load(context, R.raw.yes, 1));
        soundPoolMap.put(2, soundPool.load(context, R.raw.no, 1));
    }


    public void PlayYes() {
        // Plays sound ID 1 at full left and right volume, priority 0, no loop and normal rate.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    public void PlayNo() {
        soundPool.play(2, 1, 1, 0, 0, 1);
    }
}
