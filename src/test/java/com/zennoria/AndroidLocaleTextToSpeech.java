package com.zennoria;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host part: Android reads new Locale("en-US") as the tag "en-US"; the JVM's Locale does not, so
 * the language is read as a tag before the engine's availability check.
 */
@Implements(TextToSpeech.class)
public class AndroidLocaleTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int setLanguage(Locale locale) {
        return super.setLanguage(Locale.forLanguageTag(locale.getLanguage()));
    }
}
