/*
 * Hosts the Capacitor bridge, registers the DarkMode plugin and keeps the app in step with system
 * dark mode. It records the mode at creation and timestamps each pause. On resume it recreates the
 * activity only when the pause lasted at least ten minutes and the mode has changed. Configuration
 * changes are forwarded to the plugin as events.
 */
package com.garvotix.fertilityfriend;

import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

    /**
     * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
     */
    private static final long MIN_PAUSE_FOR_RECREATE = 10 * 60 * 1000;

    private boolean darkModeAtCreation;
    /**
     * Zero until the first pause, so a resume before any pause sees a very large elapsed value.
     */
    private long pausedAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge from the
        // registered plugins.
        registerPlugin(DarkModePlugin.class);
        super.onCreate(savedInstanceState);
        darkModeAtCreation = isSystemDarkMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        long elapsed = System.currentTimeMillis() - pausedAt;
        if (elapsed >= MIN_PAUSE_FOR_RECREATE && isSystemDarkMode() != darkModeAtCreation) {
            recreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A null handle or instance means no plugin to notify, so the event is skipped.
        PluginHandle handle = this.getBridge().getPlugin("DarkMode");
        if (handle != null) {
            DarkModePlugin plugin = (DarkModePlugin) handle.getInstance();
            if (plugin != null) {
                plugin.notifyDarkModeChange(config);
            }
        }
    }

    private boolean isSystemDarkMode() {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
