/*
 * Fills the Podcast38397's track fields from a TrackInfo result, using empty strings for artist,
 * album and year when the result is null. It then marks track info as showing and replaces dialog
 * 3 with dialog 2.
 */
package com.callara;

	final class Podcast38397$16 implements TrackInfoListener {
    	final AudioItem item;
    	
    	Podcast38397$16(Podcast38397 podcast, AudioItem audioitem)  {
	    	outer = podcast; item = audioitem;	
	    }

		@Override
		public final void onTrackInfo(TrackInfo result) {
			outer.removeDialog(3);
			Podcast38397.access$4700(outer);
			outer.trackTitle = item.title;
			if (result != null) {
				outer.trackArtist = result.artist;
				outer.trackAlbum = result.album;
				outer.trackYear = result.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			Podcast38397.access$4500(outer);
			outer.trackInfoShowing = true;
			Podcast38397.access$4900(outer);
        	outer.showDialog(2);
		}
		final Podcast38397 outer;
    }
