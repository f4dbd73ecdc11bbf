/*
 * Round-trips an AudioItem through a Parcel and checks the copy: areSame holds, the STREAM type
 * makes it a live stream, and album, artist, year, date and duration all come back.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest
{
    @Test
    public void itemComesBackFromAParcel()
    {
        AudioItem item = new AudioItem("http://localhost:8341/a.wav", "A", "first",
                AudioItem.TrackType.STREAM, "Album", "Artist", "2020");
        item.date = "Wed, 03 Jun 2020 08:00:00 +0000";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.isLiveStream());
        assertEquals("Album", copy.album);
        assertEquals("Artist", copy.artist);
        assertEquals("2020", copy.year);
        assertEquals(item.date, copy.date);
        assertEquals(61, copy.duration);
    }
}
