package com.callara;

/** Receives track info and shows it in the track info dialog. */
final class Podcast_1586791175_bfd01eca3e$16 implements TrackInfoListener {
	final Podcast_1586791175_bfd01eca3e outer;
	final AudioItem audioItem;
	
	/** Save audio item to update on stream info background task completion. */
	Podcast_1586791175_bfd01eca3e$16(final Podcast_1586791175_bfd01eca3e this$0
			, final AudioItem item)
	{
		outer = this$0;
		audioItem = item;
	}
	
	/** Closes the progress dialog and shows the received track info. */
	@Override
	public final void onTrackInfoReceived(final TrackInfo info)
	{
		// Dialog 3 is the progress dialog and must be removed before dialog 2 is shown.
		outer.removeDialog(3);
		Podcast_1586791175_bfd01eca3e.access$4700(outer);
		outer.trackTitle = audioItem.title;
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
			// No shoutcast value is shown for track info, so the field is cleared rather than left
			// holding a previous track's value.
			outer.trackShoutcast = "";
		}
		else
			outer.trackArtist = outer.trackAlbum = outer.trackYear = outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		Podcast_1586791175_bfd01eca3e.access$4500(outer);
		// The flag is set before showDialog so the dialog's setup code sees that track info is
		// being shown.
		outer.showingTrackInfo = true;
		Podcast_1586791175_bfd01eca3e.access$4900(outer);
		outer.showDialog(2);
	}
}
