/*
 * Runnable that fills the Podcast38397's track fields from the item alone, leaving artist, album,
 * year and shoutcast empty, then marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.callara;

   	final class Podcast38397$17 implements Runnable {
		final AudioItem item;
		
		Podcast38397$17(Podcast38397 podcast, AudioItem item)  {
			this.outer = podcast; this.item = item;	
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Podcast38397.access$4700(outer);
			Podcast38397.access$4900(outer);
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			Podcast38397.access$4500(outer);
			outer.trackInfoShowing = true;
        	outer.showDialog(2);
		}
		final Podcast38397 outer;
    }
