package com.zennoria.assistant.ui.recognizerview.animators;

import android.os.SystemClock;

import com.zennoria.assistant.ui.recognizerview.RecognitionBar;

/**
 * Sets one bar's height from the latest rms value. onRmsChanged may come from any thread: it only
 * stores the value, and animate (UI thread, once per frame) moves the bar towards it.
 */
public class BarRmsAnimator implements BarParamsAnimator {

    // Range of the recognizer's dB values. Text-to-speech values (raw byte sums) are clamped
    // into it.
    private static final float RMS_DB_MIN = -2f;
    private static final float RMS_DB_MAX = 10f;
    // Without a new value for this long the bar falls back to a dot.
    private static final long HOLD_MS = 300;
    // Share of the remaining distance to the target covered in one frame.
    private static final float SMOOTHING = 0.5f;

    private final RecognitionBar bar;
    private final int minHeight;

    private volatile float level;
    private volatile long levelTime;
    private float height;
    private boolean isPlaying;

    public BarRmsAnimator(RecognitionBar bar) {
        this.bar = bar;
        this.minHeight = bar.getRadius() * 2;
    }

    @Override
    public void start() {
        isPlaying = true;
        level = 0f;
        height = minHeight;
    }

    @Override
    public void stop() {
        isPlaying = false;
    }

    @Override
    public void animate() {
        if (!isPlaying) {
            return;
        }
        float current = SystemClock.uptimeMillis() - levelTime > HOLD_MS ? 0f : level;
        float target = minHeight + (bar.getMaxHeight() - minHeight) * current;
        height += (target - height) * SMOOTHING;
        bar.setHeight(Math.round(height));
        bar.update();
    }

    public void onRmsChanged(float rmsDb) {
        float clamped = Math.max(RMS_DB_MIN, Math.min(RMS_DB_MAX, rmsDb));
        levelTime = SystemClock.uptimeMillis();
        level = (clamped - RMS_DB_MIN) / (RMS_DB_MAX - RMS_DB_MIN);
    }
}
