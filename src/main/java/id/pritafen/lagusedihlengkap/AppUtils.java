/*
 * Finds the app's display name for share text, from the string resource of the application label
 * when there is one and from the package manager otherwise.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;

/**
 * The app's name for the share text when nothing is playing.
 */
public final class AppUtils {

    /**
     * @return the string resource of the app's label, 0 when the label is not a resource.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        if (resId == 0) {
            // labelRes is 0 when the manifest label is a literal string, so the package manager
            // supplies the label text instead of getString.
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return context.getString(resId);
    }
}
