/*
 * Watches for content changes and turns them into volume-change events: on each notification it
 * asks the MediaManager whether volumes changed, and reports to the single registered listener
 * only when they did and the audio mode is normal, not ringing or in a call.
 */
package com.zennoria.assistant.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.zennoria.assistant.media.MediaManager;

/*
    Monitors volume changes. For example: when a user press the volume control
    buttons of his/hers phone.
 */
public class SettingsContentObserver extends ContentObserver {

    private final Context context;
    private final MediaManager mediaManager;
    private static final String TAG = "SettingsContentObserver";
    private SettingsContentObserverListener listener;

    public SettingsContentObserver(Context context, Handler handler, MediaManager mediaManager) {

        super(handler);
        this.context = context;
        this.mediaManager = mediaManager;
    }

    public void setListener(SettingsContentObserverListener listener) {

        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {

        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {

        super.onChange(selfChange);

        Log.d(TAG, "onChange");

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mediaManager.volumesChanged() && manager.getMode() == AudioManager.MODE_NORMAL) {

            // setListener must be called before the first notification that passes both checks,
            // because listener is used here without a null check.
            listener.onVolumeChanged();
        }
    }
}
