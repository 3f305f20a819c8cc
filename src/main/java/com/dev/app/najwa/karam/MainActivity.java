/*
 * Shows one list row per entry of TITLES and, on a tap, starts the activity named by the SCREENS
 * entry at the same position, looked up inside this app's package.
 */
package com.dev.app.najwa.karam;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the player screens by title and opens the one tapped. */
public class MainActivity extends ListActivity
{
    /**
     * Parallel to TITLES: row i opens SCREENS[i], so the two arrays must keep the same length and
     * order.
     */
    static final String[] SCREENS = { "Audio373514", "Audio373516", "Audio373535", "Audio373536",
            "Audio373541", "Audio373544", "Audio373545", "Audio373547" };
    static final int[] TITLES = { R.string.Audio373514_activity_title, R.string.Audio373516_activity_title,
            R.string.Audio373535_activity_title, R.string.Audio373536_activity_title,
            R.string.Audio373541_activity_title, R.string.Audio373544_activity_title,
            R.string.Audio373545_activity_title, R.string.Audio373547_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // The class name is the package name, a dot and the entry; e.g. the first row opens the
        // class Audio373514 in this app's package, which has to be declared in the manifest.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
