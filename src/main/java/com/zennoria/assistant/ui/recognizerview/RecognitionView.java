/*
 * Positions and draws round bars on every frame. onDraw picks one routine from the state fields:
 * rotate while processing, the RmsAnimator while speaking, and bob otherwise. The dp setters only
 * store pixel values, and play rebuilds the bars from them. startSpeaking hands the bars to an
 * RmsAnimator, while startProcessing and endProcessing stop it and reset startTime, which drives
 * the idle and rotation phases.
 */
package com.zennoria.assistant.ui.recognizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zennoria.assistant.ui.recognizerview.animators.RmsAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound visualizer of five bars. Idle: the dots bob up and down. Speaking: the bar heights follow
 * the rms values. Processing: the dots turn around the rotation radius. Once play is called the
 * view redraws itself every frame while it is shown.
 */
public class RecognitionView extends View {

    // One idle wave and one turn while processing, in ms.
    private static final long IDLE_PERIOD_MS = 1500;
    private static final long ROTATION_PERIOD_MS = 1000;

    private final List<RecognitionBar> bars = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp to px; at density 2.0, dp(20) gives 40 px.
     */
    private final float density;

    /**
     * onDraw indexes this array by bar, so it needs at least one entry per entry of barMaxHeights.
     */
    private int[] colors = {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
    /**
     * Values are in px, and the length decides how many bars play creates.
     */
    private int[] barMaxHeights;
    private int radius;
    private int spacing;
    private int idleAmplitude;
    private int rotationRadius;

    /**
     * Once true, every onDraw schedules the next frame.
     */
    private boolean isPlaying;
    private boolean isProcessing;
    // Set while speaking; read by onRmsChanged on other threads.
    private volatile RmsAnimator rmsAnimator;
    /**
     * Base time for the bob and rotate phases. It is reset whenever an animation starts, so that
     * animation begins at phase zero.
     */
    private long startTime;

    public RecognitionView(Context context) {
        this(context, null);
    }

    public RecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barMaxHeights = new int[]{dp(20), dp(20), dp(20), dp(20), dp(20)};
        radius = dp(2);
        spacing = dp(4);
        idleAmplitude = dp(2);
        rotationRadius = dp(10);
    }

    //// SETTINGS (before play) ////
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setBarMaxHeightsInDp(int[] heights) {
        barMaxHeights = new int[heights.length];
        for (int i = 0; i < heights.length; i++) {
            barMaxHeights[i] = dp(heights[i]);
        }
    }

    public void setCircleRadiusInDp(int radius) {
        this.radius = dp(radius);
    }

    public void setSpacingInDp(int spacing) {
        this.spacing = dp(spacing);
    }

    public void setIdleStateAmplitudeInDp(int amplitude) {
        this.idleAmplitude = dp(amplitude);
    }

    public void setRotationRadiusInDp(int radius) {
        this.rotationRadius = dp(radius);
    }

    //// STATES ////
    /**
     * Builds the bars from the settings and starts the idle animation.
     */
    public void play() {
        // Bars are rebuilt on each play so that changed settings apply, and each one starts as a
        // dot with height radius * 2.
        bars.clear();
        for (int maxHeight : barMaxHeights) {
            bars.add(new RecognitionBar(0, 0, radius * 2, maxHeight, radius));
        }
        // Before the view has a size this centres on the padding only; onSizeChanged lays the bars
        // out again.
        layoutBars();
        isPlaying = true;
        isProcessing = false;
        rmsAnimator = null;
        startTime = SystemClock.uptimeMillis();
        // The first redraw starts the frame loop, because onDraw reposts itself while isPlaying is
        // set.
        invalidate();
    }

    public void startSpeaking() {
        isProcessing = false;
        // Puts the bars back in a row, since rotate may have moved them off it.
        layoutBars();
        RmsAnimator animator = new RmsAnimator(bars);
        animator.start();
        // The animator is started before it is published through the volatile field, so
        // onRmsChanged never sees an unstarted one.
        rmsAnimator = animator;
    }

    /**
     * May be called from any thread; the value is only stored and shows on the next frame.
     */
    public void onRmsChanged(float rmsDb) {
        // A local copy is read because stopSpeaking may clear the field between the null check and
        // the call.
        RmsAnimator animator = rmsAnimator;
        if (animator != null) {
            animator.onRmsChanged(rmsDb);
        }
    }

    public void startProcessing() {
        // Once the animator is cleared, onDraw falls through to rotate.
        stopSpeaking();
        isProcessing = true;
        startTime = SystemClock.uptimeMillis();
    }

    public void endProcessing() {
        stopSpeaking();
        isProcessing = false;
        // Rotation leaves the bars on a circle, so they are put back in the row before bobbing
        // restarts at phase zero.
        layoutBars();
        startTime = SystemClock.uptimeMillis();
    }

    private void stopSpeaking() {
        RmsAnimator animator = rmsAnimator;
        // The field is cleared before stop so that other threads stop forwarding rms values.
        rmsAnimator = null;
        if (animator != null) {
            animator.stop();
        }
    }

    //// DRAWING ////
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = barMaxHeights.length;
        // With defaults at density 1 there are 5 bars of radius 2 and spacing 4, so the row is 5*4
        // + 4*4 = 36 px wide.
        int rowWidth = count * radius * 2 + (count - 1) * spacing;
        // The circle is the diameter of the rotation path plus one dot, (10 + 2) * 2 = 24 px by
        // default.
        int circle = (rotationRadius + radius) * 2;
        int maxHeight = circle;
        for (int height : barMaxHeights) {
            // The idle amplitude is doubled because dots move that far both up and down; by
            // default this is 20 + 4 = 24 px.
            maxHeight = Math.max(maxHeight, height + idleAmplitude * 2);
        }
        int width = Math.max(rowWidth, circle) + getPaddingLeft() + getPaddingRight();
        int height = maxHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-centres the bars on the new size.
        layoutBars();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before play there are no bars, so nothing is drawn and no frame loop starts.
        if (bars.isEmpty()) {
            return;
        }

        RmsAnimator animator = rmsAnimator;
        if (isProcessing) {
            rotate();
        }
        else if (animator != null) {
            animator.animate();
        }
        else {
            bob();
        }

        for (int i = 0; i < bars.size(); i++) {
            RecognitionBar bar = bars.get(i);
            paint.setColor(colors[i]);
            // A corner radius of half the width turns a dot into a circle and a taller bar into a
            // pill.
            canvas.drawRoundRect(bar.getRect(), bar.getRadius(), bar.getRadius(), paint);
        }

        if (isPlaying) {
            // Asks for a redraw on the next display frame, which keeps the animation running.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Puts the bars as dots in one row through the centre.
     */
    private void layoutBars() {
        int count = bars.size();
        int rowWidth = count * radius * 2 + (count - 1) * spacing;
        // With defaults, left is centerX - 18, the first dot sits at left + 2 and each following
        // dot is 8 px further on.
        int left = centerX() - rowWidth / 2;
        for (int i = 0; i < count; i++) {
            RecognitionBar bar = bars.get(i);
            bar.setX(left + radius + i * (radius * 2 + spacing));
            bar.setY(centerY());
            bar.setHeight(radius * 2);
            bar.update();
        }
    }

    private void bob() {
        long time = SystemClock.uptimeMillis() - startTime;
        int count = bars.size();
        for (int i = 0; i < count; i++) {
            RecognitionBar bar = bars.get(i);
            // The i / count offset spreads the bars over one wave; with 5 bars, neighbours are a
            // fifth of a period apart.
            double phase = 2 * Math.PI * ((double) time / IDLE_PERIOD_MS + (double) i / count);
            // The offset stays within ±idleAmplitude of the centre line.
            bar.setY(centerY() + (int) Math.round(idleAmplitude * Math.sin(phase)));
            bar.setHeight(radius * 2);
            bar.update();
        }
    }

    private void rotate() {
        long time = SystemClock.uptimeMillis() - startTime;
        int count = bars.size();
        for (int i = 0; i < count; i++) {
            RecognitionBar bar = bars.get(i);
            // The same offset spaces the dots evenly around the circle, 72 degrees apart for 5
            // bars; at time 0, bar 0 sits at (centerX + rotationRadius, centerY).
            double angle = 2 * Math.PI * ((double) time / ROTATION_PERIOD_MS + (double) i / count);
            bar.setX(centerX() + (int) Math.round(rotationRadius * Math.cos(angle)));
            bar.setY(centerY() + (int) Math.round(rotationRadius * Math.sin(angle)));
            bar.setHeight(radius * 2);
            bar.update();
        }
    }

    private int centerX() {
        // The centre of the area inside the padding.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    private int centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    private int dp(int value) {
        // Rounds to whole pixels; 2 dp at density 2.625 is 5.25, which becomes 5.
        return Math.round(value * density);
    }
}
