package com.zennoria.assistant.ui.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.settings.AppSettings;

/**
 * Dark view over the whole screen that takes all touches, so the phone is used by voice only.
 * AssistantService creates and destroys it as the USE_SAFETY_OVERLAY setting changes; its button
 * is the one place that turns the setting off.
 */
public class SafetyOverlay {

    private WindowManager windowManager;
    private LinearLayout view;

    public void create(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xE6000000);
        // Clickable so touches stop here instead of reaching the app below.
        view.setClickable(true);

        TextView message = new TextView(context);
        message.setText("Safety overlay is on. Talk to the assistant by voice.");
        message.setTextColor(Color.WHITE);
        message.setTextSize(20);
        message.setGravity(Gravity.CENTER);
        view.addView(message);

        Button button = new Button(context);
        button.setText("Turn off");
        // The service's settings listener then destroys this overlay.
        button.setOnClickListener(v -> AppSettings.setUseSafetyOverlay(false, context));
        view.addView(button);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(view, params);
    }

    public void destroy() {
        windowManager.removeView(view);
        view = null;
    }

    public boolean isActive() {
        return view != null;
    }
}
