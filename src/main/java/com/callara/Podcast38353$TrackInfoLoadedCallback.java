/*
 * Takes a track info lookup result for one AudioItem, fills the player's track info fields from it
 * and the item, then refreshes views and controls and swaps dialog 3 for dialog 2.
 */
package com.callara;

final class Podcast38353$TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Podcast38353 podcast;
  final AudioItem item;

  Podcast38353$TrackInfoLoadedCallback(Podcast38353 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast.cancelTrackInfoTimeout();
    this.podcast.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year instead of keeping a previous track's values;
    // title and description always come from the item.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = this.item.description;
    podcast.updateTrackInfoViews();
    podcast.trackInfoShowing = true;
    podcast.refreshPlayerControls();
    podcast.showDialog(2);
  }
}
