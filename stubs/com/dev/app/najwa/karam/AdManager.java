package com.dev.app.najwa.karam;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and hides the ad
 * container, so the screens' calls to it run.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Context context, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart()
    {
    }
}
