/*
 * Track-info callback for one audio item that removes dialog 3, clears the pending request, fills
 * the activity's track fields from the result, and then shows dialog 2.
 */
package com.callara;

final class Podcast38381$16 implements TrackInfoListener {
    final Podcast38381 activity;
    final AudioItem item;

    Podcast38381$16(Podcast38381 podcast38381, AudioItem audioitem) {
        activity = podcast38381;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier item are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
