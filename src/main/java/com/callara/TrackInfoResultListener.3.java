/*
 * Handles the result of a track info lookup for one AudioItem by filling the activity's track
 * fields and then showing dialog 2. Title and description always come from the item; artist, album
 * and year come from the result or are blank when it is null, and trackShoutcast is always
 * cleared.
 */
package com.callara;

final class TrackInfoResultListener implements TrackInfoListener
{
    final Podcast_1586779280_1b6214aa17 activity;
    final AudioItem item;

    TrackInfoResultListener(final Podcast_1586779280_1b6214aa17 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        // Old values are cleared first, and every field is assigned below before applyTrackInfo
        // and the dialog refresh run.
        Podcast_1586779280_1b6214aa17.clearTrackInfo(activity);

        activity.trackTitle = item.title;

        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";

        activity.trackDescription = item.description;

        Podcast_1586779280_1b6214aa17.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Podcast_1586779280_1b6214aa17.refreshTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
