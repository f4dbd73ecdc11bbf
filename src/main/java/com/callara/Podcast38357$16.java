/*
 * Fills the owner's track-info fields for one item from fetched track info, then shows the result
 * dialog.
 */
package com.callara;

final class Podcast38357$16 implements TrackInfoListener {
    final Podcast38357 owner;
    final AudioItem item;

    Podcast38357$16(Podcast38357 podcast38357, AudioItem gm) {
        owner = podcast38357;
        item = gm;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending request cleared before the fields are filled; dialog
        // 2 is opened last.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.trackInfoShowing = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
