/*
 * initSound must run before addSound, which uses mSoundPool and mContext without checks. addSound
 * loads a raw resource into the alarm-usage pool and remembers the pool's id under the caller's
 * id. playSound looks that id up and plays it once at full volume, with at most four sounds at a
 * time.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Short sounds kept in a SoundPool under the caller's own ids.
 */
public class SoundManager {

    private SoundPool mSoundPool;
    private Context mContext;
    /**
     * Maps the caller's id to the id returned by SoundPool.load. Adding the same caller id again
     * replaces the earlier entry.
     */
    private HashMap<Integer, Integer> mSoundPoolMap = new HashMap<Integer, Integer>();

    public void initSound(Context contesto) {
        mContext = contesto;
        AudioAttributes attributi = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributi).build();
    }

    public void addSound(int id, int risorsaRaw) {
        // load returns an id at once while decoding goes on in the background, so a play issued
        // before decoding finishes may be silent.
        mSoundPoolMap.put(id, mSoundPool.load(mContext, risorsaRaw, 1));
    }

    // An id that was never added plays nothing.
    public void playSound(int id) {
        Integer suono = mSoundPoolMap.get(id);
        if (mSoundPool == null || suono == null) return;
        // Full volume on both channels, priority 1, loop 0 (play once), normal rate 1.
        mSoundPool.play(suono, 1f, 1f, 1, 0, 1f);
    }
}
