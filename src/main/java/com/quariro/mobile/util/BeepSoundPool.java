/*
 * Plays a short beep on the notification stream through one shared ToneGenerator. played records
 * that a beep went off since the last resume. paused is set by releaseSoundPool and cleared by
 * createSoundPool or resumeBeepSound, and while it is set playBeepSound does nothing.
 */
package com.quariro.mobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 촬영 알림음. 한 번 울리면 played, 일시정지 중에는 울리지 않는다.
 */
public class BeepSoundPool {
    private static final BeepSoundPool INSTANCE = new BeepSoundPool();
    private ToneGenerator tone;
    private boolean played;
    private boolean paused;

    public static BeepSoundPool getInstance() {
        return INSTANCE;
    }

    /** Prepares the beep; false when the device has no sound for it. */
    public boolean createSoundPool(Context context) {
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            paused = false;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void playBeepSound() {
        if (paused) return;
        if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        played = true;
    }

    public boolean isPlayed() {
        return played;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Clears played so the next beep counts as new, and lifts the pause; the generator is not
     * recreated here.
     */
    public void resumeBeepSound() {
        paused = false;
        played = false;
    }

    /**
     * After this, playBeepSound stays silent until createSoundPool or resumeBeepSound clears
     * paused.
     */
    public void releaseSoundPool() {
        if (tone != null) tone.release();
        tone = null;
        paused = true;
    }
}
