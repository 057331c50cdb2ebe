/*
 * Fans out start, stop, animate and RMS level updates to one BarRmsAnimator per recognition bar,
 * in list order. The bar list is read only once, in the constructor, so later changes to it reach
 * no animator.
 */
package com.zennoria.assistant.ui.recognizerview.animators;

import com.zennoria.assistant.ui.recognizerview.RecognitionBar;

import java.util.ArrayList;
import java.util.List;

public class RmsAnimator implements BarParamsAnimator {

    private final List<BarRmsAnimator> barAnimators = new ArrayList<>();

    public RmsAnimator(final List<RecognitionBar> bars) {
        for (RecognitionBar bar : bars) {
            barAnimators.add(new BarRmsAnimator(bar));
        }
    }

    @Override
    public void start() {
        for (BarRmsAnimator barAnimator : barAnimators) {
            barAnimator.start();
        }
    }

    @Override
    public void stop() {
        for (BarRmsAnimator barAnimator : barAnimators) {
            barAnimator.stop();
        }
    }

    @Override
    public void animate() {
        for (BarRmsAnimator barAnimator : barAnimators) {
            barAnimator.animate();
        }
    }

    /**
     * This is not part of BarParamsAnimator, so feeding levels needs an RmsAnimator reference.
     */
    public void onRmsChanged(final float rmsDb) {
        for (BarRmsAnimator barAnimator : barAnimators) {
            barAnimator.onRmsChanged(rmsDb);
        }
    }


}
