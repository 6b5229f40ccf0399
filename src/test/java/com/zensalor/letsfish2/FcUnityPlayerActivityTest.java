/*
 * Launches the manifest's launcher activity under Robolectric and checks how it rewrites the
 * engine command line held in the "unity" extra. "-force-gles" is appended when no dEQP feature is
 * present or its level is below MIN_DEQP. With SDK_INT forced to 34 it is appended even at
 * MIN_DEQP, and with 35 set it is not. A toast count across repeated launches is also checked.
 * launch is shared with the other test classes, which rely on it setting
 * UnityPlayer.currentActivity.
 */
package com.zensalor.letsfish2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Build;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FcUnityPlayerActivityTest {
    /**
     * Lowest dEQP level at which the test expects the command line to be left alone; one below it
     * still gets -force-gles.
     */
    private static final int MIN_DEQP = 132645633;

    /** Starts the manifest's launcher activity the way Android does, with the engine's command line. */
    @SuppressWarnings("unchecked")
    public static Activity launch(String cmdLine) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Going through the package manager tests whatever class the manifest marks as launcher
        // rather than a fixed one.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Null leaves the extra absent; engineLine(null) then expects just "-force-gles", with no
        // leading space.
        if (cmdLine != null) {
            intent.putExtra("unity", cmdLine);
        }
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static String engineLine(String cmdLine) throws ClassNotFoundException {
        // UnityPlayerActivity's onCreate writes the rewritten command line back into this same
        // extra, so reading it after launch gives the result.
        return launch(cmdLine).getIntent().getStringExtra("unity");
    }

    private static void addDeqpLevel(int level) {
        FeatureInfo deqp = new FeatureInfo();
        deqp.name = "android.software.vulkan.deqp.level";
        deqp.version = level;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Clearing first leaves a single dEQP feature, so a later call replaces the level rather
        // than adding a second one.
        packageManager.clearSystemAvailableFeatures();
        packageManager.addSystemAvailableFeature(deqp);
    }

    @Test
    public void launchWithoutDeqpHandsTheEngineForceGles() throws Exception {
        assertEquals("-screen-fullscreen 1 -force-gles", engineLine("-screen-fullscreen 1"));
    }

    @Test
    public void graphicsApiFollowsSdkAndDeqpLevel() throws Exception {
        assertEquals("-force-gles", engineLine(null));

        addDeqpLevel(MIN_DEQP - 1);
        assertEquals("-a -force-gles", engineLine("-a"));

        addDeqpLevel(MIN_DEQP);
        assertEquals("-a", engineLine("-a"));

        // Forced to 34 for one launch and set back to 35 in finally, so a failed assertion does
        // not leave the changed SDK level in place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        try {
            assertEquals("-a -force-gles", engineLine("-a"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void startupNoticeShowsFromTheThirdLaunchOn() throws Exception {
        // ShadowToast.shownToastCount is cumulative, so [0, 0, 1, 2] means no toast on the first
        // two launches and one on each after.
        int[] toastsAfterLaunch = new int[4];
        for (int i = 0; i < 4; i++) {
            launch("");
            toastsAfterLaunch[i] = ShadowToast.shownToastCount();
        }
        assertEquals("[0, 0, 1, 2]", Arrays.toString(toastsAfterLaunch));
    }
}
