/*
 * Raises the music stream by one tenth of its maximum without reading the query. canExecute is
 * always true, so execute runs once the intent is chosen, reading the current and maximum levels
 * from MediaManager and setting the increased one.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;
import android.media.AudioManager;

import com.zennoria.assistant.media.MediaManager;
import com.zennoria.assistant.processing.actions.Action;

public class VolumeRaiseAction extends Action {
    @Override
    protected void initDictionaries() {

    }

    @Override
    public void init() {

    }

    @Override
    public void process(String text, Context context) {

    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {
        int maxVol= MediaManager.Instance().getMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncated to int: a maximum of 15 gives a step of 1, and any maximum below 10 gives 0,
        // leaving the volume unchanged.
        int volumeStep=(int)(maxVol*0.1f);
        int currentVol= MediaManager.Instance().getVolume(AudioManager.STREAM_MUSIC);

        //increase volume by 10%
        int newVol=currentVol+volumeStep;

        MediaManager.Instance().adjustVolumeTo(newVol,AudioManager.STREAM_MUSIC);
    }

    @Override
    public String executionMessage() {
        return null;
    }

    @Override
    public String intentName() {
        return "VOLUME_RAISE";
    }
}
