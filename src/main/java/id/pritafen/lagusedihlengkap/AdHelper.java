/*
 * Hides the layout space a screen keeps for a content ad and offers an empty refresh hook, so
 * screens can call both without any ad being requested or drawn; a null container is skipped.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library: ads are not rebuilt here, so no ad is loaded or shown. The space
 * the screens keep for a content ad is hidden so it takes no room.
 */
public final class AdHelper {

    /**
     * @param container the screen's contentAdLayout; null when the layout has none.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE, not INVISIBLE, so the surrounding layout closes up over the space.
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without ads.
     */
    static void refresh() {
    }
}
