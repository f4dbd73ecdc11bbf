/*
 * Fills the player's track info fields from the AudioItem's own title and description, blanking
 * the rest, then swaps dialog 3 for dialog 2.
 */
package com.callara;

final class Podcast38353$ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast38353 podcast;
  final AudioItem item;

  Podcast38353$ShowTrackInfoRunnable(Podcast38353 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.cancelTrackInfoTimeout();
    this.podcast.refreshPlayerControls();
    this.podcast.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are cleared so a previous track's values are not shown
    // again.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.trackInfoShowing = true;
    this.podcast.showDialog(2);
  }
}
