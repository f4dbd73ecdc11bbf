/*
 * Runs SetRingtoneService on a small file and checks two things. The service broadcasts
 * RINGTONE_SET locally, and the default notification sound then reads back the file's bytes. A
 * LocalBroadcastManager receiver records each action it gets, in order.
 */
package com.callara;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    @Test
    public void copiesTheTrackAndMakesItTheNotificationSound() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Three known bytes make the copy checkable by length and content.
        File track = new File(context.getFilesDir(), "bell.mp3");
        FileOutputStream out = new FileOutputStream(track);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.callara.SetRingtoneService.ERROR");
        // An intent only matches a filter that lists all of its categories, so the receiver must
        // list DEFAULT as well as the two actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        // A FILE-type item with the absolute path of the written file.
        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(track.getAbsolutePath(), "Bell", "", AudioItem.TrackType.FILE, null, null, null));
        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent() runs the service's work on the test thread, so the copy is done when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Delivers local broadcasts that were queued on the main looper, so `received` is filled
        // before it is checked.
        ShadowLooper.idleMainLooper();

        // The first action must be RINGTONE_SET; an ERROR first would fail here.
        assertEquals("com.callara.SetRingtoneService.RINGTONE_SET", received.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        InputStream in = context.getContentResolver().openInputStream(sound);
        byte[] copy = new byte[4];
        // Reading into a buffer one byte larger than the file shows the copy holds exactly 3
        // bytes; the last is checked next.
        assertEquals(3, in.read(copy));
        in.close();
        assertEquals(3, copy[2]);
    }
}
