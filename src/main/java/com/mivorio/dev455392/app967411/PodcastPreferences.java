package com.mivorio.dev455392.app967411;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from the default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The "player_type" preference holds a PlayerType name. STREAM when it is not set.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
