/*
 * Looks up the app's name. getAppNameId takes the id from the application label, and getAppName
 * turns any id into its string.
 */
package com.dev.app.najwa.karam;

import android.content.Context;

/** The app's name, for the share text when nothing is playing. */
public final class AppResources
{
    private AppResources()
    {
    }

    /** The resource id of the app's name. */
    public static int getAppNameId(Context context)
    {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, and
        // app_name is used in that case.
        int label = context.getApplicationInfo().labelRes;
        return label != 0 ? label : R.string.app_name;
    }

    public static String getAppName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
