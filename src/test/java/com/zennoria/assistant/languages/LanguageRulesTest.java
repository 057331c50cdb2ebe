/*
 * Checks of language rules that need no running service: Hungarian, Romanian and German name
 * normalization, and the matching of yes and no answers, first in English and then in the
 * assistant's current language.
 */
package com.zennoria.assistant.languages;

import static org.junit.Assert.assertEquals;

import com.zennoria.Host;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageRulesTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void hungarianNamesLoseTheirSuffix() {
        Language hungarian = new PredictionAction.LanguageHungarian();
        assertEquals("peter", hungarian.getNormalizedName("Péternek"));
        assertEquals("bela", hungarian.getNormalizedName("Bélához"));
        // Two-letter suffixes are tested before the one-letter "t".
        assertEquals("anna", hungarian.getNormalizedName("Anna-t"));
        assertEquals("akos", hungarian.getNormalizedName("Ákosot"));
        assertEquals("zita", hungarian.getNormalizedName("Zitára"));
        assertEquals("peter", hungarian.getNormalizedName("Pétert"));
        assertEquals("anna", hungarian.getNormalizedName("Anna"));
    }

    @Test
    public void germanAndRomanianNamesAreOnlyNormalized() {
        // These two languages remove accents and case but strip no ending, so a trailing t in
        // German stays.
        assertEquals("germana", new PredictionAction.LanguageRomanian().getNormalizedName("Germană"));
        assertEquals("jurgen", new PredictionAction.LanguageGerman().getNormalizedName("Jürgen"));
        assertEquals("annat", new PredictionAction.LanguageGerman().getNormalizedName("Annat"));
    }

    @Test
    public void matchingExpressionTriesEnglishThenTheCurrentLanguage() {
        PredictionAction action = new PredictionAction();
        String[] answers = {PredictionAction.YES, PredictionAction.NO};
        // With the default language only English words match. An unmatched phrase returns an empty
        // string, not null.
        assertEquals("yes", action.getMatchingExpression("yes please", answers));
        assertEquals("no", action.getMatchingExpression("no thanks", answers));
        assertEquals("", action.getMatchingExpression("ja", answers));

        // The language is a static field on AppSettings, so setting it here changes what every
        // later matching call in this test uses.
        AppSettings.AssistantLanguage = "de-DE";
        assertEquals("yes", action.getMatchingExpression("ja gerne", answers));
        assertEquals("no", action.getMatchingExpression("nein danke", answers));
        // English answers still match after the language has been switched to German.
        assertEquals("yes", action.getMatchingExpression("yes", answers));
        assertEquals("", action.getMatchingExpression("vielleicht", answers));
    }
}
