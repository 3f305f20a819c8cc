/*
 * Opens the launcher activity under Robolectric and checks that its list holds eight titles, that
 * position 4 shows the Audio373541 title, and that clicking that row asks to start the Audio373541
 * activity.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void tappingATitleOpensThatScreen()
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio373541_activity_title), list.getAdapter().getItem(4));

        // Null view, with position and id both 4; the started intent is only recorded by the
        // shadow and never launched.
        list.performItemClick(null, 4, 4);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.dev.app.najwa.karam.Audio373541", started.getComponent().getClassName());
    }
}
