package com.mivorio.dev455392.app967411;

import java.util.Locale;

public class TimeFormatter {

    /**
     * "m:ss" below one hour, "h:mm:ss" from one hour. A negative time gives "0:00".
     */
    public static String format(int millis) {
        if (millis < 0)
            return "0:00";

        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
