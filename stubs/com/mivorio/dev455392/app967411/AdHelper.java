/*
 * Stand-in for the ad service, which is not rebuilt. It shows nothing: the ad layout stays empty.
 */
package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void showBanner(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
