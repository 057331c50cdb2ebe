/*
 * Process-wide controller for audio focus, media sessions and stream volumes. create builds the
 * instance and publishes it through Instance(), which returns null until then. run keeps state
 * across calls. With volume activation on, it pauses a looping silent clip when other playback or
 * a non-normal audio mode appears while speech is idle. After more than 500 ms of idle playback it
 * requests focus to restart the clip. It also switches the speakerphone for calls. Session lookups
 * match active controllers by package name, and streamVolumes remembers levels so outside changes
 * can be detected and undone.
 */
package com.zennoria.assistant.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.util.Log;
import android.view.KeyEvent;

import com.zennoria.App;
import com.zennoria.R;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.assistant.speech.OTextToSpeech;
import com.zennoria.notification.NotificationService;
import com.zennoria.settings.AppSettings;

import java.util.List;
import java.util.TreeMap;

public class MediaManager {

    public static final String TAG = "MediaManager";

    private MediaSessionManager mediaSessionManager;

    private MediaPlayer mediaPlayer;

    /**
     * Remembered level per stream type, filled by adjustInternalVolumes and updated by
     * adjustVolumeTo; volumesChanged and resetVolumes compare it with the live levels.
     */
    private TreeMap<Integer, Integer> streamVolumes = new TreeMap<>();

    private AudioManager audioManager;

    private AudioFocusRequest audioFocusRequest;

    /**
     * Time at which run first saw the idle condition, or 0 when no idle period is being timed.
     */
    private long musicStoppedTimeStamp;

    private static MediaManager instance;

    public static MediaManager Instance() {
        // Returns null until create has run; each create replaces the published instance.
        return instance;
    }

    private MediaManager(Context context) {
        init(context);
        instance = this;
    }

    public static MediaManager create(Context context) {
        return new MediaManager(context);
    }

    public void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);

        // A fresh map, then filled with the current levels of seven streams as the baseline.
        streamVolumes = new TreeMap<>();
        adjustInternalVolumes();

        // Requests full AUDIOFOCUS_GAIN; the listener only logs focus changes.
        audioFocusRequest =
                new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();

        // Silent clip that requestAudioFocus starts looping once focus is granted and that run
        // pauses when other audio needs the output.
        mediaPlayer = MediaPlayer.create(context, R.raw.silence_1_min);

        musicStoppedTimeStamp = 0;
    }

    public void run() {
        int audioMode = audioManager.getMode();

        if (AppSettings.UseVolumeActivation) {
            int playingSessions = currentlyPlayingSessions();

            // Yields to other audio when neither the recognizer nor speech output is active, the
            // clip is playing, and either more than one playback is active or the audio mode is
            // not normal.
            if (!OSpeechRecognizer.isListening() &&
                    !OTextToSpeech.isSpeaking() &&
                    mediaPlayer.isPlaying() &&
                    ( playingSessions > 1 || audioMode != AudioManager.MODE_NORMAL )
            ) {
                mediaPlayer.pause();
            }

            // Example: the first idle call at t=1000 stores 1000, a call at 1400 waits, and a call
            // at 1600 (600 ms later) requests focus and clears the timestamp.
            if (!mediaPlayer.isPlaying()
                    && playingSessions == 0
                    && audioMode == AudioManager.MODE_NORMAL) {
                if (musicStoppedTimeStamp == 0) {
                    musicStoppedTimeStamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - musicStoppedTimeStamp > 500) {
                    requestAudioFocus();
                    musicStoppedTimeStamp = 0;
                }
            } else if (musicStoppedTimeStamp != 0) {
                // Any non-idle call resets the timer, so the 500 ms must pass without
                // interruption.
                musicStoppedTimeStamp = 0;
            }
        } else if (mediaPlayer.isPlaying()){
            // With volume activation off, the clip is only kept paused.
            mediaPlayer.pause();
        }

        if (AppSettings.UsePhoneSpeakerOnCalls ) {
            // During a call, the voice-call stream is raised to its maximum and the speakerphone
            // turned on. The isSpeakerphoneOn check stops this from repeating on every run.
            // adjustVolumeTo also records the new level as expected.
            if (audioMode == AudioManager.MODE_IN_CALL) {
                if(!audioManager.isSpeakerphoneOn()) {
                    int callMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    adjustVolumeTo(callMaxVolume, AudioManager.STREAM_VOICE_CALL);
                    audioManager.setSpeakerphoneOn(true);
                }
            } else {
                // Outside a call, the speakerphone is switched back off.
                if(audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    }

    final private AudioManager.OnAudioFocusChangeListener  audioFocusChangeListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(TAG, "AUDIOFOCUS_LOSS");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.d(TAG, "AUDIOFOCUS_GAIN");
        }
    };

    public void requestAudioFocus() {
        int focusRequestOutcome = audioManager.requestAudioFocus(audioFocusRequest);
        // On grant the clip starts and loops. On refusal nothing plays, and run retries after
        // another idle period because the timestamp was cleared.
        if(focusRequestOutcome == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG,"FOCUS GRANTED");
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } else {
            Log.d(TAG, "FOCUS NOT GRANTED");
        }

    }

    // Media Manager logics

    public boolean isMediaControllerActive(String packageName) {
        List<MediaController> mediaControllers = getActiveMediaSessions();
        for (MediaController mediaController : mediaControllers) {
            // The first active controller whose package matches wins, here and in the three
            // lookups below.
            if (mediaController.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public MediaDescription getMediaDescription(String packageName) {
        List<MediaController> mediaControllers = getActiveMediaSessions();
        for (MediaController mediaController : mediaControllers) {
            if (mediaController.getPackageName().equals(packageName)) {
                // A session that has not published metadata yet has no description.
                MediaMetadata metadata = mediaController.getMetadata();
                // Returns null when the matching session has not published metadata.
                return metadata != null ? metadata.getDescription() : null;
            }
        }
        return null;
    }

    public MediaController getMediaController(String packageName) {
        List<MediaController> mediaControllers = getActiveMediaSessions();
        for (MediaController mediaController : mediaControllers) {
            if (mediaController.getPackageName().equals(packageName)) {
                return mediaController;
            }
        }
        // Null when the package has no active session.
        return null;
    }

    public boolean dispatchMediaButtonDownEvent(String packageName, int keyCode) {
        List<MediaController> mediaControllers = getActiveMediaSessions();
        for (MediaController mediaController : mediaControllers) {
            if (mediaController.getPackageName().equals(packageName)) {
                // Sends only the ACTION_DOWN event and returns the controller's result; with no
                // matching session it returns false.
                return mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            }
        }
        return false;
    }

    // Audio Manager Logics

    public int getVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    public void adjustVolumeTo(int level, int streamType) {
        // Records the level before setting it, so volumesChanged treats this change as expected;
        // flags 0 means no volume UI or sound.
        streamVolumes.put(streamType, level);
        audioManager.setStreamVolume(streamType, level, 0);
    }

    public boolean volumesChanged() {
        // A stream missing from the map compares as -1, which no real level equals, so it counts
        // as changed. Only the music, ring and voice-call streams are checked.
        if (streamVolumes.getOrDefault(AudioManager.STREAM_MUSIC, -1)
                != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            return true;

        if (streamVolumes.getOrDefault(AudioManager.STREAM_RING, -1)
                != audioManager.getStreamVolume(AudioManager.STREAM_RING))
            return true;

        if (streamVolumes.getOrDefault(AudioManager.STREAM_VOICE_CALL, -1)
                != audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
            return true;

        return false;
    }

    public boolean resetVolumes() {
        boolean reset = false;

        // Restores each of the same three streams that drifted from its remembered level, and
        // reports whether any was restored. The map must hold all three, which init guarantees.
        if (streamVolumes.get(AudioManager.STREAM_MUSIC) != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            adjustVolumeTo(streamVolumes.get(AudioManager.STREAM_MUSIC), AudioManager.STREAM_MUSIC);
            reset = true;
        }

        if (streamVolumes.get(AudioManager.STREAM_RING) != audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
            adjustVolumeTo(streamVolumes.get(AudioManager.STREAM_RING), AudioManager.STREAM_RING);
            reset = true;
        }

        if (streamVolumes.get(AudioManager.STREAM_VOICE_CALL) != audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) {
            adjustVolumeTo(streamVolumes.get(AudioManager.STREAM_VOICE_CALL), AudioManager.STREAM_VOICE_CALL);
            reset = true;
        }

        return reset;
    }

    public void adjustInternalVolumes() {
        // Takes a snapshot of the current levels of seven stream types as the new baseline,
        // accepting any outside changes.
        streamVolumes.put(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        streamVolumes.put(AudioManager.STREAM_SYSTEM, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        streamVolumes.put(AudioManager.STREAM_RING, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        streamVolumes.put(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        streamVolumes.put(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        streamVolumes.put(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        streamVolumes.put(AudioManager.STREAM_ACCESSIBILITY, audioManager.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY));
    }

    public int currentlyPlayingSessions() {
        // Counts active playback configurations reported by the audio service, not only media
        // sessions.
        return audioManager.getActivePlaybackConfigurations().size();
    }

    public List<MediaController> getActiveMediaSessions() {
        // Listing other apps' sessions requires the named notification listener component to be
        // enabled; otherwise the platform throws a SecurityException.
        return mediaSessionManager.getActiveSessions(new ComponentName(App.PACKAGE_NAME, NotificationService.SERVICE_NAME));
    }
}
