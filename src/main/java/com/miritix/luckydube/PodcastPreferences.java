/*
 * Reads the player type from the default shared preferences as the enum constant's name stored
 * under player_type, and falls back to STREAM when nothing is stored.
 */
package com.miritix.luckydube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
final class PodcastPreferences {

    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(preferences.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
