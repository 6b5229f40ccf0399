/*
 * Stand-in for Unity's player activity. The engine is a host program and is not rebuilt here: this
 * activity only hands the launch intent's "unity" extra, the command line the engine would start
 * with, through updateUnityCommandLineArguments and stores the result back in that extra.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("unity", updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
        UnityPlayer.currentActivity = this;
    }
}
