package com.caldedex.orgenlampung;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    /**
     * A large or extra-large screen, as Android's screen size classes count them.
     */
    public static boolean isWideScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
