/*
 * Receives the lookup result for one audio item, closes dialog 3, ends the lookup, fills the
 * activity's track fields and then opens dialog 2 to show them.
 */
package com.callara;

final class Podcast_1598721708_901894e561$16 implements TrackInfoListener
{
	final Podcast_1598721708_901894e561 outer;
	final AudioItem item;

    Podcast_1598721708_901894e561$16(Podcast_1598721708_901894e561 activity, AudioItem item)
    {
    	outer = activity;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        
        outer.endTrackInfoLookup();
        
        outer.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
