/*
 * Chooses the graphics API for the Unity player at startup. updateUnityCommandLineArguments asks
 * shouldForceGles; if that returns true it appends -force-gles to the command line Unity passes
 * in, otherwise it leaves the line unchanged so Vulkan stays in use. Every uncertain case about
 * Vulkan driver conformance resolves toward GLES.
 */
package com.zensalor.letsfish2;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.MU.StartupCheck;
import com.google.android.material.card2.hr;
import com.unity3d.player.UnityPlayerActivity;

public class FcUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Compared against the version of the dEQP system feature; a lower reported value forces GLES.
     */
    private static final int MIN_DEQP = 132645633;
    private static final String TAG = "FcGraphics";
    private static final String VULKAN_DEQP_FEATURE = "android.software.vulkan.deqp.level";

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        if (shouldForceGles()) {
            Log.i(TAG, "Android < 15 or dEQP too low/missing -> using GLES");
            // A null or empty command line becomes just the flag, avoiding a leading space or the
            // text "null".
            if (cmdLine == null || cmdLine.isEmpty()) {
                return "-force-gles";
            }
            return cmdLine + " -force-gles";
        }
        Log.i(TAG, "Android 15+ and dEQP is fine -> keeping Vulkan");
        return cmdLine;
    }

    private boolean shouldForceGles() {
        // Devices below API level 35 always use GLES without checking features.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return true;
        }
        try {
            PackageManager pm = getPackageManager();
            FeatureInfo[] feats = pm.getSystemAvailableFeatures();
            if (feats == null) {
                return true;
            }
            // The first entry with the feature name decides; if none matches, the loop falls
            // through to return true.
            for (FeatureInfo f : feats) {
                if (f != null && VULKAN_DEQP_FEATURE.equals(f.name)) {
                    Log.i(TAG, "dEQP level=" + Integer.toHexString(f.version) + " min=" + Integer.toHexString(MIN_DEQP));
                    return f.version < MIN_DEQP;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't read dEQP level, using GLES", e);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartupCheck.runOnceCheck(this);
    }

    private void setupCards() {
        new hr().a(this);
    }
}
