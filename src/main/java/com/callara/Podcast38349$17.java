/*
 * Runnable holding the activity and an audio item; when run, it closes dialog 3, copies the item's
 * title and description into the activity's track info fields, and shows dialog 2.
 */
package com.callara;

/** Shows the track info dialog without any extra track info */
final class Podcast38349$17 implements Runnable {
    
    final Podcast38349 this$0;
    
    final AudioItem val$item;

    Podcast38349$17(Podcast38349 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast38349.access$4700(this$0);
        Podcast38349.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Fields without a source get empty strings, as the track info listener also sets when no
        // track info arrives.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast38349.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
