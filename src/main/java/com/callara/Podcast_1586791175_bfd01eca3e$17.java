package com.callara;

/** Removes the progress dialog and shows the track info dialog without track details. */
final class Podcast_1586791175_bfd01eca3e$17 implements Runnable {
	final Podcast_1586791175_bfd01eca3e outer;
	final AudioItem audioItem;
	
	/**
	 * Save audio item whose track info is shown.
	 * 
	 * @param this$0 The activity showing the dialog.
	 * @param item The audio item.
	 */
	Podcast_1586791175_bfd01eca3e$17(final Podcast_1586791175_bfd01eca3e this$0
						, final AudioItem item)
	{
		outer = this$0;
		audioItem = item;
	}
	
	/**
	 * Shows the audio item's title and description only.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Removes progress dialog 3 before showing dialog 2.
		outer.removeDialog(3);
		Podcast_1586791175_bfd01eca3e.access$4700(outer);
		Podcast_1586791175_bfd01eca3e.access$4900(outer);
		outer.trackTitle = audioItem.title;
		// Blank details stop values from an earlier track from showing up in the dialog.
		outer.trackArtist = outer.trackAlbum = outer.trackYear = outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		Podcast_1586791175_bfd01eca3e.access$4500(outer);
		// Set before showDialog so the dialog setup sees track info as showing.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
