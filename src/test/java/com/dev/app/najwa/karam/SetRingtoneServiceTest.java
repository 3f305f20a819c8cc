/*
 * Drives SetRingtoneService on the Robolectric main thread and checks three results: the system
 * default ringtone URI, the local broadcast the service sends back, and the latest toast. setUp
 * builds the service and registers a receiver that records each reply. setAsRingtone calls
 * onHandleIntent directly and then drains the main looper, so every assertion sees finished work.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra and action name is this prefix plus a short suffix, so the receiver strips it
     * and the assertions compare bare names.
     */
    private static final String PREFIX = "com.dev.app.najwa.karam.SetRingtoneService.";

    private SetRingtoneService service;
    /**
     * Filled in delivery order by the receiver and compared through toString, so a single reply
     * reads as [RINGTONE_SET].
     */
    private final List<String> replies = new ArrayList<String>();

    @Before
    public void setUp()
    {
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For the action PREFIX + "ERROR" this keeps only "ERROR".
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setAsRingtone(AudioItem item, String folder)
    {
        // Calling onHandleIntent on the test thread rather than through startService means the
        // service's work is done when the call returns.
        service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // Local broadcasts and toasts are delivered through the main looper, so without this idle
        // replies would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws IOException
    {
        // MediaStore's first row; the copy is caught there (the host cannot close the provider's
        // file descriptors).
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Whatever the service writes to that row's URI lands in copy, so its size can be compared
        // with the asset's.
        shadowOf(service.getContentResolver()).registerOutputStream(row, copy);

        setAsRingtone(new AudioItem("track1.wav", "Track 1", null, AudioItem.TrackType.ASSET), "Audio373514");

        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        InputStream asset = service.getAssets().open("Audio373514/track1.wav");
        // available() on this asset stream is taken as its full length, so equal sizes mean the
        // whole file was copied.
        assertEquals(asset.available(), copy.size());
        asset.close();
        assertEquals("[RINGTONE_SET]", replies.toString());
        assertEquals("Track 1 is now the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsRefused()
    {
        // A LIVE item with no folder: the test expects the ringtone setting to stay unset, one
        // ERROR reply and an explanatory toast.
        setAsRingtone(new AudioItem("http://localhost/live", "Live", null, AudioItem.TrackType.LIVE), null);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        assertEquals("[ERROR]", replies.toString());
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
