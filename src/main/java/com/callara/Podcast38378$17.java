/*
 * Runnable that shows dialog 2 for an item without fetched track info: title and description come
 * from the item, and every other field is cleared.
 */
package com.callara;

final class Podcast38378$17 implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.dismissMediaControls();
        // Unlike the TrackInfoListener path, the controls are shown again before the fields are
        // filled.
        podcast.ShowMediaControls();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showShare();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast38378 podcast;
    final AudioItem item;

    Podcast38378$17(Podcast38378 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
