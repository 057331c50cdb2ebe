package com.zennoria.assistant.ui.overlays;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Small floating button drawn over other apps (needs the overlay permission). AssistantService
 * creates it, sets its click listener and destroys it as the USE_ACTIVATION_BUTTON setting changes.
 */
public class ActivationButtonOverlay {

    private WindowManager windowManager;
    private Button button;

    public void create(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        button = new Button(context);
        button.setText("Listen");

        // Not focusable, so keys and touches outside the button still reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        windowManager.addView(button, params);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void destroy() {
        windowManager.removeView(button);
        button = null;
    }

    public boolean isActive() {
        return button != null;
    }
}
