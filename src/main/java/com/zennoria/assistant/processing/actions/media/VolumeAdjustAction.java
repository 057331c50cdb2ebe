/*
 * Turns a spoken request into a music-stream volume. process joins the digits in the text into a
 * 1–10 scale, maps it onto the device's maximum music volume and marks the action ready. If no
 * usable scale is found, it asks the user for one instead. canExecute reports that readiness, and
 * execute applies the stored level through MediaManager, so process must succeed before execute
 * has a value to set.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;
import android.media.AudioManager;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.media.MediaManager;
import com.zennoria.assistant.processing.actions.Action;

public class VolumeAdjustAction extends Action {
    /**
     * Target level in the music stream's own units, from 0 up to the stream maximum; only process
     * assigns it.
     */
    private int volume;
    private boolean readyToExecute;

    public final static String Q_VOLUME_INDEX = "On a scale from 1 to 10, what is the desired sound volume?";


    /**
     * Joins every digit in the query into one number, so "set it to 7" gives 7 and "from 3 to 5"
     * gives 35. No digits gives -1, and a digit run beyond int range makes parseInt throw
     * NumberFormatException.
     */
    private int getVolumeScaleFromQuery(String query){
        int scale;
        String num=query.replaceAll("\\D+", "");//extract the number
        if(num.length()>0){
            scale=Integer.parseInt(num);
        }
        else {
            scale=-1;
        }

        return scale;
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO",new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }


    @Override
    public void init() {
        readyToExecute=false;
    }

    @Override
    public void process(String text, Context context) {
        int scale=getVolumeScaleFromQuery(text);

        //convert scale to Android volume scale
        if(scale>0 && scale<=10){
            int maxVol=MediaManager.Instance().getMaxVolume(AudioManager.STREAM_MUSIC);
            //transform from scale of 10 to scale of MAX_VALUE
            volume= (int) (maxVol*(scale/10f));
            readyToExecute=true;
        }
        else {
            // Out-of-range values, including the -1 returned when there are no digits, leave
            // readyToExecute false and prompt for a scale instead.
            messageToUser(getExpression(Q_VOLUME_INDEX));
        }

    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public void execute(Context context) {
        MediaManager.Instance().adjustVolumeTo(volume,AudioManager.STREAM_MUSIC);
    }

    @Override
    public String executionMessage() {
        return null;
    }

    @Override
    public String intentName() {
        return "VOLUME_ADJUST";
    }


    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(Q_VOLUME_INDEX,"Pe o scară de la 1 la 10, care este volumul de sunet dorit?");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(Q_VOLUME_INDEX,"Wie hoch ist die gewünschte Lautstärke auf einer Skala von 1 bis 10?");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(Q_VOLUME_INDEX,"1-től 10-ig terjedő skálán mi a kívánt hangerő?");
        }
    }
}
