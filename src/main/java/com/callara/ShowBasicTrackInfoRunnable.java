/*
 * Shows the track panel for an item using only its title and description, and blanks the artist,
 * album, year and shoutcast fields. It then marks track info as shown and swaps dialog 3 for
 * dialog 2.
 */
package com.callara;

final class ShowBasicTrackInfoRunnable
    implements Runnable
{

    final Podcast_1598721671_067c6ce8b0 owner;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(Podcast_1598721671_067c6ce8b0 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideTrackInfo();
        owner.showTrackPanel();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
