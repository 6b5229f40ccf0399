package com.elrelia.appiconchanger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class IconChanger {
    public String changeIcon(Activity activity, String iconName, String[] iconList) {
        PackageManager manager = activity.getPackageManager();

        String logMessage = "";
        boolean hadExceptions = false;

        for (String icon : iconList) {
            try {
                ComponentName cn = new ComponentName(activity.getPackageName(), "com.unity3d.player." + icon);
                // A null iconName, or one not in iconList, matches no entry, so every alias is
                // disabled and the default launcher activity below stays enabled.
                int componentState = icon.equals(iconName) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                manager.setComponentEnabledSetting(cn, componentState, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                // Failures are collected instead of rethrown, so the remaining aliases still get
                // set; the result is empty when every alias switched.
                logMessage += "Icon " + icon + " setup triggered an exception. " + e + "\n";
                hadExceptions = true;
            }
        }

        // The default launcher activity stays enabled when no listed icon was chosen or an alias
        // failed to switch
        boolean unityPlayerEnabled = iconName == null || hadExceptions || !Arrays.asList(iconList).contains(iconName);

        ComponentName cn = new ComponentName(
                activity.getPackageName(),
                "com.unity3d.player.UnityPlayerActivity");

        // Not inside a try, so a failure here reaches the caller.
        manager.setComponentEnabledSetting(cn, unityPlayerEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        return logMessage;
    }
}
