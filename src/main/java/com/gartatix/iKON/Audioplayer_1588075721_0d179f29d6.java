/*
 * Shows the current playlist's titles in a two-column grid below a line of track fields, and
 * fetches a track's data when its cell is tapped. On create it registers playlistReceiver for the
 * playlist manager's loaded, expanded and not-loaded broadcasts, then asks that manager to load
 * PLAYLIST_FILE. A not-found result leads to buildPlaylist, which seeds a playlist and asks the
 * manager to expand and save it. A tap sets waitingItem, shows dialog 3 and starts a Fetcher; the
 * outcome reaches readTrackInfo on the fetch thread, which posts a handler to the main thread.
 */
package com.gartatix.iKON;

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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The main screen: a grid of the current playlist's tracks. Tapping a track fetches it and shows
 * its track info in dialog 2, while dialog 3 shows the wait. On a first start the playlist is
 * built from the shipped tracks and saved.
 */
public class Audioplayer_1588075721_0d179f29d6 extends Activity {
    /**
     * Serves as the file name for the load in onCreate, as the file name for the expand request
     * and as the built playlist's id, so all three name the same file.
     */
    private static final String PLAYLIST_FILE = "playlist";

    String fetchErrorMessage;
    /**
     * Dialog 2 is built only while this is true. Nothing in this class assigns it or the track
     * fields below; showTrackFields and dialog 2 only read them.
     */
    boolean trackInfoAvailable;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;

    /**
     * The track whose info is being fetched while dialog 3 shows, or null.
     */
    private AudioItem waitingItem;
    private TextView trackView;
    /**
     * Reads the current playlist from the playlist manager on every call, so notifyDataSetChanged
     * alone is enough to show a newly loaded or expanded list.
     */
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Given the filter, any action other than NOT_LOADED is a load or an expansion, and it
            // only redraws the grid. A NOT_LOADED whose status extra is NOT_FOUND is treated as a
            // first start and builds the playlist; any other not-loaded status is ignored.
            if (!Audioplayer_1588075721_0d179f29d6_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction()))
                adapter.notifyDataSetChanged();
            else if (LoadStatus.NOT_FOUND.name().equals(
                    intent.getStringExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_STATUS)))
                buildPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        trackView = new TextView(this);
        trackView.setPadding(16, 16, 16, 16);
        layout.addView(trackView);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        // MATCH_PARENT height gives the grid the space left below the text line.
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // The receiver is registered before the load request is started at the end of onCreate, so
        // a result sent right away is not missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1588075721_0d179f29d6_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1588075721_0d179f29d6_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1588075721_0d179f29d6_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        // A local broadcast that carries the DEFAULT category matches only a filter that lists it,
        // and the services in this package add it to their broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588075721_0d179f29d6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a broadcast arriving after the activity is gone
        // no longer redraws its adapter or starts services.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Nothing is saved yet: only this app can hand the playlist manager the ids of the shipped
     * tracks, so it builds the playlist from them and has it saved.
     */
    private void buildPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_FILE;
        playlist.name = getString(R.string.app_name);
        playlist.rootPath = getString(R.string.track_base_url);
        // The playlist is made current before the expand request starts; until then its titles
        // list is empty, so the grid shows no cells.
        Audioplayer_1588075721_0d179f29d6_PlaylistManager.setCurrentPlaylist(playlist);
        // The arrays are passed as resource ids. Entries at the same index across the four arrays
        // form one track, as Playlist lays its lists out.
        startService(new Intent(Audioplayer_1588075721_0d179f29d6_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1588075721_0d179f29d6_PlaylistManager.class)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types)
                .putExtra(Audioplayer_1588075721_0d179f29d6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void fetchTrackInfo(int position) {
        // The adapter position indexes the same current playlist the adapter reads its titles
        // from, so the item is the track whose title the cell shows.
        AudioItem item = new AudioItem(Audioplayer_1588075721_0d179f29d6_PlaylistManager.getCurrentPlaylist(), position);
        // Must be set before showDialog(3), because creating that dialog reads waitingItem's
        // title.
        waitingItem = item;
        showDialog(3);
        // The fetch runs on its own thread, so the tap returns at once while dialog 3 is showing.
        new Fetcher(item.url, new TrackFetchListener(this, item)).start();
    }

    /**
     * Runs on the fetcher's thread and hands the outcome to the main thread.
     */
    void readTrackInfo(final AudioItem item, FetchResult result) {
        // A null body is how Fetcher reports a failed fetch.
        if (result.data == null) {
            runOnUiThread(new TrackInfoFailure(this));
            return;
        }
        String url = item.url;
        // The file in the cache folder is named after the URL's last segment: for a URL ending in
        // songs/a.mp3 it is a.mp3. Reading happens here, off the main thread.
        final TrackInfo info = TrackInfo.read(new File(getCacheDir(), url.substring(url.lastIndexOf('/') + 1)), result.data);
        // A body that yields no TrackInfo goes to the fallback handler; the failure handler is
        // kept for fetches that returned no data.
        if (info == null) {
            runOnUiThread(new TrackInfoFallback(this, item));
        } else {
            // Each outcome is posted with runOnUiThread because views and dialogs may only be
            // touched on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoDisplay(Audioplayer_1588075721_0d179f29d6.this, item).onTrackInfo(info);
                }
            });
        }
    }

    void showTrackFields() {
        // Only title and artist reach the text line; album, genre, comment and description appear
        // only in dialog 2.
        trackView.setText(getString(R.string.track_fields, trackTitle, trackArtist));
    }

    void endWait() {
        waitingItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the wait dialog. It is indeterminate because no progress count is known.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info, waitingItem.title));
            return dialog;
        }
        // Without track info, id 2 falls through to Activity's default, which creates no dialog.
        if (id == 2 && trackInfoAvailable) {
            return new AlertDialog.Builder(this).setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment,
                            trackDescription))
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are built in code. setMinHeight, setPadding and setMargins take pixels, so
            // these sizes do not scale with screen density.
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setMinHeight(120);
            view.setBackgroundResource(R.color.track_background);
            view.setTextColor(getResources().getColor(R.color.track_text));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 4, 4, 4);
            view.setLayoutParams(params);
            return new TrackHolder(view);
        }

        /**
         * Indexes titles directly and relies on getItemCount having reported the size of the same
         * list.
         */
        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(
                    Audioplayer_1588075721_0d179f29d6_PlaylistManager.getCurrentPlaylist().titles.get(position));
        }

        @Override
        public int getItemCount() {
            // Zero while no playlist is current, so the grid stays empty until the first load
            // finishes.
            Playlist playlist = Audioplayer_1588075721_0d179f29d6_PlaylistManager.getCurrentPlaylist();
            return playlist != null ? playlist.titles.size() : 0;
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TrackHolder(View view) {
            super(view);
            // The holder is its own click listener, set once when its view is created.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the cell's current place in the adapter, not the place it
            // was first bound at.
            fetchTrackInfo(getAdapterPosition());
        }
    }
}
