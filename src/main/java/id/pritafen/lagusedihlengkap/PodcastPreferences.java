/*
 * Reads podcast settings from the default shared preferences.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
