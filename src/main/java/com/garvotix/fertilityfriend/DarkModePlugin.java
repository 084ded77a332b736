/*
 * Exposes the system night-mode setting to the web layer as a Capacitor plugin named "DarkMode":
 * JavaScript can query it or ask for the activity to be recreated, and the host activity pushes
 * changes as "darkModeChanged" events. Both the query and the event mask uiMode with
 * UI_MODE_NIGHT_MASK and compare it with UI_MODE_NIGHT_YES.
 */
package com.garvotix.fertilityfriend;

import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DarkMode")
public class DarkModePlugin extends Plugin {

    @PluginMethod
    public void isDarkMode(PluginCall call) {
        boolean isDark = isSystemDarkMode();
        JSObject result = new JSObject();
        result.put("isDark", isDark);
        call.resolve(result);
    }

    /** Recreates the hosting activity on the UI thread. */
    @PluginMethod
    public void restartApp(PluginCall call) {
        getActivity().runOnUiThread(() -> getActivity().recreate());
        call.resolve();
    }

    /**
     * Reads the current resources, so an undefined or "no" night mode both give false.
     */
    private boolean isSystemDarkMode() {
        int mode = getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Called from MainActivity.onConfigurationChanged; it reads the passed config rather than the
     * resources, so the event reflects the new configuration.
     */
    public void notifyDarkModeChange(Configuration config) {
        int mode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = (mode == Configuration.UI_MODE_NIGHT_YES);
        JSObject result = new JSObject();
        result.put("isDark", isDark);
        notifyListeners("darkModeChanged", result);
    }
}
