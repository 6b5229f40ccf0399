/*
 * Stand-in for an obfuscated class that the first commit lacks; nothing tells what it does, so
 * a(Activity) does nothing.
 */
package com.google.android.material.card2;

import android.app.Activity;

public class hr {
    public void a(Activity activity) {
    }
}
