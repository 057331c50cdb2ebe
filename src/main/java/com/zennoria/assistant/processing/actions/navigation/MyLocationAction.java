/*
 * Answers a "where am I" request by reading the device position through LocationManager, turning
 * it into a city name and storing a localized sentence that executionMessage later returns.
 * process does all the work, and init clears the stored sentence between runs. canExecute is
 * always true and execute does nothing, so the reply reaches the user only as the execution
 * message. Three nested dictionaries give Romanian, Hungarian and German versions of the two
 * English replies, and those English constants are the keys.
 */
package com.zennoria.assistant.processing.actions.navigation;

import android.content.Context;
import android.location.Location;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.location.LocationManager;
import com.zennoria.assistant.processing.actions.Action;

public class MyLocationAction extends Action {
    public static final String R_NO_LOCATION_FOUND = "Sorry, I can not identify the location.";
    public static final String R_YOUR_LOCATION = "You are currently in %s.";
    /**
     * Null until process runs; every process call sets it to either the city sentence or the
     * not-found sentence.
     */
    private String resultMessage;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        resultMessage = null;
    }

    @Override
    public void process(String query, Context context) {
        Location loc = LocationManager.getDeviceLocation(context);
        if (loc != null) {
            String city = LocationManager.getCityName(context, loc.getLatitude(), loc.getLongitude());
            // The English constant is the lookup key for the translation. Every translation keeps
            // the single %s, which receives the city name; a place the geocoder names no city for
            // counts as no location.
            resultMessage = city != null ? String.format(getExpression(R_YOUR_LOCATION), city)
                    : getExpression(R_NO_LOCATION_FOUND);
        } else {
            // Reached when the device reports no position at all, before any geocoding is tried.
            resultMessage = getExpression(R_NO_LOCATION_FOUND);
        }
    }

    @Override
    public String executionMessage() {
        return resultMessage;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String intentName() {
        return "MY_LOCATION";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_YOUR_LOCATION, "Te afli în %s.");
            addTranslation(R_NO_LOCATION_FOUND, "Îmi pare rău, nu pot identifica locația.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            // Hungarian puts the placeholder first, so the word order changes but the single %s
            // for the city is kept.
            addTranslation(R_YOUR_LOCATION, "%s városában vagy.");
            addTranslation(R_NO_LOCATION_FOUND, "Sajnos nem tudom azonosítani a helyet.");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_YOUR_LOCATION, "Du befindest dich in %s.");
            addTranslation(R_NO_LOCATION_FOUND, "Leider kann ich den Standort nicht identifizieren.");
        }
    }
}
