/*
 * Runnable that opens dialog 2 for one audio item showing only its title and description, with
 * every other track field cleared.
 */
package com.callara;

final class Podcast_1598721708_901894e561$17 implements Runnable
{
	final Podcast_1598721708_901894e561 outer;
  final AudioItem item;

  Podcast_1598721708_901894e561$17(Podcast_1598721708_901894e561 activity, AudioItem item)
  {
	  outer = activity;
	  this.item = item;
  }

  @Override
  public final void run()
  {
    // The same steps as the track info listener, in the same order, but no lookup data is used.
    outer.removeDialog(3);
    
    outer.endTrackInfoLookup();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
