/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, leaving
 * artist, album, year and trackShoutcast blank. It removes dialog 3 and clears the previous track
 * info first.
 */
package com.callara;

final class TrackInfoRunnable implements Runnable
{
    final Podcast_1586779280_1b6214aa17 activity;
    final AudioItem item;

    TrackInfoRunnable(final Podcast_1586779280_1b6214aa17 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Podcast_1586779280_1b6214aa17.clearTrackInfo(activity);
        Podcast_1586779280_1b6214aa17.refreshTrackInfoDialog(activity);

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Podcast_1586779280_1b6214aa17.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
