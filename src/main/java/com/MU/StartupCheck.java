package com.MU;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class StartupCheck {
	// Marks the first two launches in preferences; shows the toast on every launch after that.
	public static void runOnceCheck(UnityPlayerActivity activity) {
        // Each write below reopens this same "check" file.
        SharedPreferences prefs = activity.getSharedPreferences("check", Context.MODE_PRIVATE);
        boolean alreadyRun = prefs.getBoolean("checked_and", false);
        if (!alreadyRun) {
        	// commit() writes synchronously, so the flag is stored before returning, even if the
        	// app is killed right after.
        	activity.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).commit();
        } else {
        	boolean tried = prefs.getBoolean("checked_ram", false);
        	if (!tried) {
        		activity.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).commit();
        	} else {
        		Toast.makeText(activity, "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.apps-mirror.example.", Toast.LENGTH_LONG).show();
        	}
        }
	}
}
