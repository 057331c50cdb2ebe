/*
 * Contract for bar animations: start, stop, and a per-frame animate step.
 */
package com.zennoria.assistant.ui.recognizerview.animators;

public interface BarParamsAnimator {

    void start();

    void stop();

    void animate();
}
