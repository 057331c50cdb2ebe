/*
 * Base for the media apps the assistant controls. Static factories map a display name or package
 * name to a concrete subclass, and the instance methods drive that package's active media session
 * through the MediaManager singleton. getInstance reopens the app last created by package name,
 * else the stored default, which it seeds with one app's package when the setting is empty.
 * Subclasses supply search, result stepping and URI playback. The session methods need
 * MediaManager.create to have run first, since Instance() returns the field that create sets.
 */
package com.zennoria.assistant.apps.media;

import android.content.Context;
import android.media.MediaDescription;
import android.view.KeyEvent;

import com.zennoria.assistant.apps.App;
import com.zennoria.assistant.media.MediaManager;
import com.zennoria.settings.AppSettings;

public abstract class MediaApp extends App {

    /**
     * Shared by all subclasses. It is written only when getAppInstanceByPackageName matches a
     * package, and getInstance reads it to reopen that app by display name.
     */
    protected static String lastMediaAppName;

    protected String searchQuery;

    public MediaApp(Context context) {
        super(context);
        // Runs the subclass init before the subclass constructor body and its field initializers,
        // so init must not depend on them.
        init();
    }

    public abstract String getAppName();

    public abstract String getPackageName();

    public abstract void init();

    public abstract void executeSearchQuery(String searchQuery);

    public abstract boolean foundMedia();

    public abstract void playFromUri();

    public abstract void nextResult();

    public abstract void previousResult();

    public void closeAppInstance() {
    }

    public static MediaApp getAppInstanceByPackageName(String packageName, Context context) {
        // Any package other than the two constants returns null and leaves lastMediaAppName
        // unchanged.
        switch (packageName) {
            case YoutubeMusic.PackageName:
                lastMediaAppName = YoutubeMusic.AppName;
                return new YoutubeMusic(context);
            case Youtube.PackageName:
                lastMediaAppName = Youtube.AppName;
                return new Youtube(context);
        }

        return null;
    }

    public static MediaApp getAppInstanceByName(String appName, Context context) {
        String packageName;
        switch (appName) {
            case YoutubeMusic.AppName:
                packageName = YoutubeMusic.PackageName;
                break;
            case Youtube.AppName:
                packageName = Youtube.PackageName;
                break;
            default:
                // An unknown name maps to an empty package, which no case matches, so the result
                // is null.
                packageName = "";
                break;
        }

        return getAppInstanceByPackageName(packageName, context);
    }

    public static MediaApp getDefaultAppInstance(Context context) {
        String defaultApp = AppSettings.getDefaultMediaApp(context);

        // A missing or empty setting is replaced and persisted, so later calls read the stored
        // default.
        if (defaultApp == null || defaultApp.equals("")) {
            AppSettings.setDefaultMediaApp(Youtube.PackageName, context);
            defaultApp = Youtube.PackageName;
        }

        return getAppInstanceByPackageName(defaultApp, context);
    }

    public static MediaApp getInstance(Context context) {
        if (lastMediaAppName == null || lastMediaAppName.equals("")) {
            return getDefaultAppInstance(context);
        }

        return getAppInstanceByName(lastMediaAppName, context);
    }

    // Media

    public MediaDescription getMediaDescription() {
        return MediaManager.Instance().getMediaDescription(getPackageName());
    }

    public boolean isSessionActive() {
        return MediaManager.Instance().isMediaControllerActive(getPackageName());
    }

    // Media Controls

    public void searchPlay() {
        // Pausing the current session first stops it from playing over the newly launched result.
        pause();
        playFromUri();
    }

    public void play() {
        MediaManager.Instance().dispatchMediaButtonDownEvent(getPackageName(), KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void stop() {
    }

    public void pause() {
        MediaManager.Instance().dispatchMediaButtonDownEvent(getPackageName(), KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    public void next() {
        MediaManager.Instance().getMediaController(getPackageName()).getTransportControls().skipToNext();
    }

    public void previous() {
        MediaManager.Instance().getMediaController(getPackageName()).getTransportControls().skipToPrevious();
    }

    public void playNextResult() {
        pause();
        nextResult();
    }

    public void playPreviousResult() {
        pause();
        previousResult();
    }
}
