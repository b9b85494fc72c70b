package com;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

/**
 * Watches the activity's window and reports the soft keyboard's height in pixels each time that
 * height changes, 0 when the keyboard closes.
 */
public class KeyboardProvider {
    public interface KeyboardListener {
        void onHeightChanged(int height);
    }

    private final Activity m_activity;
    private KeyboardListener m_listener = null;
    private int m_height = 0;

    public KeyboardProvider(Activity activity) {
        m_activity = activity;
    }

    public KeyboardProvider init() {
        m_activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            int height;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                height = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                // Before R, an open keyboard shows as system window insets beyond the stable ones.
                height = Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom());
            }

            if (height != m_height) {
                m_height = height;
                if (m_listener != null) {
                    m_listener.onHeightChanged(height);
                }
            }

            // The window's own insets handling stays in place.
            return view.onApplyWindowInsets(insets);
        });
        return this;
    }

    public KeyboardProvider setListener(KeyboardListener listener) {
        m_listener = listener;
        return this;
    }
}
