/*
 * Runnable that shows dialog 2 for one item with only its title and description, leaving every
 * other info field empty.
 */
package com.callara;

final class Podcast38382$17
  implements Runnable
{
  final Podcast38382 this$0;
  final AudioItem val$item;

  Podcast38382$17(Podcast38382 paramPodcast38382, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast38382;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Podcast38382.access$4700(this$0);
    // Unlike the track-info callback, access$4900 runs here before the fields are filled and
    // before showingTrackInfo is set.
    Podcast38382.access$4900(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Podcast38382.access$4500(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
