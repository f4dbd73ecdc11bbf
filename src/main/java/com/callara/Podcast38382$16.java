/*
 * Track-info callback for one audio item. It closes dialog 3, fills the activity's info fields
 * from the result, sets showingTrackInfo and opens dialog 2.
 */
package com.callara;

final class Podcast38382$16
  implements TrackInfoCallback
{
  final Podcast38382 this$0;
  final AudioItem val$item;

  Podcast38382$16(Podcast38382 paramPodcast38382, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast38382;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Podcast38382.access$4700(this$0);
    this$0.infoTitle = val$item.title;
    // A null result leaves artist, album and genre as empty strings rather than null.
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    // Title and description always come from the item, not from the track info.
    this$0.infoDescription = val$item.description;
    Podcast38382.access$4500(this$0);
    this$0.showingTrackInfo = true;
    Podcast38382.access$4900(this$0);
    this$0.showDialog(2);
  }
}
