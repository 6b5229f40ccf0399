/*
 * Checks that IconChanger moves the app's launcher entry between activity aliases. After a listed
 * alias is chosen, that alias is enabled and the other alias and the default UnityPlayerActivity
 * entry are disabled. An unlisted name or null turns the default entry back on and both aliases
 * off. Each call is expected to return an empty string.
 */
package com.elrelia.appiconchanger;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;

import com.unity3d.player.UnityPlayer;
import com.zensalor.letsfish2.FcUnityPlayerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconChangerTest {
    /**
     * The alias names handed to changeIcon; state() looks each one up as a component in the
     * com.unity3d.player package.
     */
    private static final String[] ICONS = {"IconSummer", "IconWinter"};

    /**
     * Reads the setting the package manager records for that component in the activity's own
     * package, giving one of the COMPONENT_ENABLED_STATE_* constants the assertions compare
     * against.
     */
    private static int state(Activity activity, String className) {
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity.getPackageName(), "com.unity3d.player." + className));
    }

    @Test
    public void switchesToTheChosenAliasAndBackToTheDefault() throws Exception {
        // The launched activity's onCreate stores itself in UnityPlayer.currentActivity, which the
        // next line reads.
        FcUnityPlayerActivityTest.launch("");
        Activity activity = UnityPlayer.currentActivity;

        assertEquals("", new IconChanger().changeIcon(activity, "IconWinter", ICONS));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(activity, "IconWinter"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(activity, "IconSummer"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(activity, "UnityPlayerActivity"));

        // A name that is not in the list keeps the default launcher entry.
        assertEquals("", new IconChanger().changeIcon(activity, "IconWintr", ICONS));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(activity, "IconWinter"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(activity, "UnityPlayerActivity"));

        // Null is treated like an unknown name: the default entry is enabled again and both
        // aliases stay disabled.
        assertEquals("", new IconChanger().changeIcon(activity, null, ICONS));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(activity, "IconWinter"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(activity, "IconSummer"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(activity, "UnityPlayerActivity"));
    }
}
