/*
 * Base activity for the player screens. onCreate first runs the subclass's setContentView() hook.
 * If a support action bar exists and the toolbar is enabled, it then shows the Up arrow when
 * isParentReachable() allows it. onPostCreate posts one block to the main looper. Unless the
 * screen is finishing, that block passes -1 for both toolbar colours to onToolbarSwatchReady and
 * then calls onDelayedAdLoad. An Up tap goes through findParentClass, and ParentChecker keeps the
 * result of that lookup for each class and tag.
 */
package com.dev.app.najwa.karam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the player screens: it lays out the screen through the setContentView() hook, shows the
 * title in the action bar, goes Up to the parent screen named by getParentClassNamesArray(), and
 * calls the delayed hooks (ad, toolbar swatch) once onCreate is done.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen's parent activity can be reached; the answer is kept per class. */
    public static class ParentChecker
    {
        /**
         * Keyed by activity class name plus tag. Once a key has an answer it is never looked up
         * again, so it keeps that answer for the life of this checker.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        /**
         * synchronized, so two threads asking about the same key do a single lookup and both get
         * the same stored answer.
         */
        public synchronized boolean isReachable(AndromoActivity activity, String tag)
        {
            // Example: class com.example.Foo with tag "up" gives the key "com.example.Foo/up".
            String key = activity.getClass().getName() + "/" + tag;
            Boolean reachable = answers.get(key);
            if (reachable == null)
            {
                // Reachable means that at least one name in getParentClassNamesArray() loads with
                // Class.forName.
                reachable = activity.findParentClass() != null;
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    protected abstract void setContentView();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isDetailActivity();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the subclass's layout is in place before
        // getSupportActionBar() is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when the screen has no support action bar, so the Up arrow
        // is set only when one exists and the subclass enables its toolbar.
        if (actionBar != null && isToolbarEnabled())
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate is done here; no palette is at hand, so the theme colours stay.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The screen may have been finished before the block runs, and then both hooks are
                // skipped.
                if (!isFinishing())
                {
                    // The swatch hook always runs before the ad hook.
                    onToolbarSwatchReady(-1, -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Empty by default. It is called from the posted block, after onToolbarSwatchReady.
     */
    public void onDelayedAdLoad()
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the id the framework gives the action bar's Up arrow.
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = findParentClass();
            if (parent != null)
            {
                // FLAG_ACTIVITY_CLEAR_TOP removes every activity above the parent when the parent
                // is already in the task, rather than stacking a second copy on top.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish() runs even when no parent class loads, so Up then simply closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names from getParentClassNamesArray() in order and returns the first one
     * Class.forName can load. Returns null when the array is empty or no name loads. The array
     * must not be null, because the for-each would throw.
     */
    Class<?> findParentClass()
    {
        for (String name : getParentClassNamesArray())
        {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // try the next one
            }
        }
        return null;
    }
}
