/*
 * Shows the tracks of the private file "playlist" in a RecyclerView. onCreate registers for the
 * playlist manager's PLAYLIST_LOADED broadcast and then starts the load, and each broadcast
 * refills the list from the manager's current playlist. Tapping a track cancels any earlier
 * request, shows progress dialog 3 and starts a MetadataFetcher on the track's url. Dialog 2 shows
 * trackInfoText, which buildTrackInfoText fills from the track fields.
 */
package com.mimenia.maherz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// The player screen: the saved playlist's tracks in a grid; a tapped track shows its info.
public class Audioplayer_1603826494_959cb3e04a extends Activity {
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * The six fields from trackTitle to trackUrl are what buildTrackInfoText lists, in the order
	 * of the track_info_labels array.
	 */
	String statusMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackInfoShown;
	private String trackInfoText = "";
	private MetadataFetcher metadataFetcher;
	private final List<AudioItem> tracks = new ArrayList<>();

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			view.setPadding(24, 24, 24, 24);
			return new RecyclerView.ViewHolder(view) { };
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// The listener is set on every bind because holders are reused, and it captures this
			// position's item.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					requestTrackInfo(item);
				}
			});
		}

		@Override public int getItemCount() {
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			Playlist playlist = Audioplayer_1603826494_959cb3e04a_PlaylistManager.getCurrentPlaylist();
			tracks.clear();
			// A null current playlist empties the grid instead of keeping the old tracks.
			if(playlist != null) tracks.addAll(playlist.tracks);
			adapter.notifyDataSetChanged();
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(adapter);
		setContentView(list);
		// The receiver is registered before the load starts, so an early PLAYLIST_LOADED is not
		// missed. Listing CATEGORY_DEFAULT lets it match broadcasts that carry that category.
		IntentFilter filter = new IntentFilter(Audioplayer_1603826494_959cb3e04a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1603826494_959cb3e04a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Cancelling means a fetch still running will not report to the destroyed activity.
		cancelTrackInfoRequest();
		super.onDestroy();
	}

	private void requestTrackInfo(AudioItem item) {
		// Cancelling first drops a late answer for a previously tapped track, so only the latest
		// tap fills the dialog.
		cancelTrackInfoRequest();
		showDialog(3);
		metadataFetcher = new MetadataFetcher(new Audioplayer_1603826494_959cb3e04a$16(this, item));
		metadataFetcher.fetch(item.url);
	}

	// Called off the main thread with the tags read, or null when they could not be read.
	private void onMetadata(AudioItem item, final Metadata metadata) {
		// Each outcome is passed to the main thread, where dialogs may be touched. The three
		// outcomes are no tags read, tags read but artist, album and genre all null, or at least
		// one tag, which is wrapped in a TrackInfo.
		if(metadata == null) {
			runOnUiThread(new Audioplayer_1603826494_959cb3e04a$19(this));
		} else if(metadata.artist == null && metadata.album == null && metadata.genre == null) {
			runOnUiThread(new Audioplayer_1603826494_959cb3e04a$18(this, item));
		} else {
			final TrackInfoListener listener = new Audioplayer_1603826494_959cb3e04a$17(this, item);
			runOnUiThread(new Runnable() {
				@Override public void run() {
					listener.onTrackInfo(new TrackInfo(metadata.artist, metadata.album, metadata.genre));
				}
			});
		}
	}

	// Builds dialog 2's text from the track fields that are set.
	private void buildTrackInfoText() {
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		String[] values = { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl };
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < values.length; i++) {
			// labels[i] pairs with values[i], so the array needs at least six entries. Null and
			// empty values are skipped: with only trackTitle "Intro" set, the text is labels[0]
			// followed by ": Intro".
			if(values[i] != null && values[i].length() > 0) text.append(labels[i]).append(": ").append(values[i]).append('\n');
		}
		// trim drops the last line's newline; with no field set the text is empty.
		trackInfoText = text.toString().trim();
	}

	// Ends the pending request, so that a late answer to it is dropped.
	private void cancelTrackInfoRequest() {
		if(metadataFetcher != null) metadataFetcher.cancel();
		metadataFetcher = null;
	}

	// Drops the old dialog 2, so that showDialog(2) builds it afresh.
	private void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * The Activity keeps each created dialog by id and reuses it, so trackInfoText is read only
	 * when dialog 2 is first built.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		if(id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		if(id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Static forwarders that let code outside this class call its private methods on a given
	 * activity.
	 */
	static void access$3300(Audioplayer_1603826494_959cb3e04a activity, AudioItem item, Metadata metadata) {
		activity.onMetadata(item, metadata);
	}

	static void access$5100(Audioplayer_1603826494_959cb3e04a activity) {
		activity.buildTrackInfoText();
	}

	static void access$5300(Audioplayer_1603826494_959cb3e04a activity) {
		activity.cancelTrackInfoRequest();
	}

	static void access$5500(Audioplayer_1603826494_959cb3e04a activity) {
		activity.removeTrackInfoDialog();
	}
}
