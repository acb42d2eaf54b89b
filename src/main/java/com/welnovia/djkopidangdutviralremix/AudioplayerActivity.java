/*
 * The base for the player screens. Each subclass supplies its playlist manager's action prefix,
 * class, load intent and resource ids, and this class does the rest. onCreate starts and binds
 * AudioService and AudioCacheService, registers local receivers, and asks the manager to load the
 * saved playlist file. If that playlist is empty or the file is missing, an EXPAND request builds
 * the tracks from resource arrays instead. Rows show each track's cache state. A tap plays from
 * the cached file when there is one, and a long press opens the cache and track-info menu.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen: the playlist of its own playlist manager in a grid, playback through
 * AudioService and downloads through AudioCacheService. Each Audioplayer_<id> binds its manager
 * and its resources.
 */
public abstract class AudioplayerActivity extends Activity {

    /**
     * Extras use this fixed prefix, while actions use the subclass's actionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.";
    /**
     * Ids for the managed dialogs that showDialog and onCreateDialog create.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** The manager's action prefix, e.g. "...Audioplayer_<id>.PlaylistManager." */
    abstract String actionPrefix();

    abstract Class<?> managerClass();

    /**
     * Called with the playlist file name, the string at playlistResources()[2].
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** True while the manager is loading or expanding. */
    abstract boolean isManagerBusy();

    /** The playlist's id, name and file strings, then its files, titles, descriptions and track types arrays. */
    abstract int[] playlistResources();

    /** Track info: a screen with track-info callbacks overrides these. */
    boolean hasTrackInfo() {
        return false;
    }

    /**
     * Track-info hooks: the base returns null from each of these, so showTrackInfo and
     * setTrackInfo are only usable where a subclass overrides them and hasTrackInfo() is true.
     */
    TrackEvents.TrackListener trackListener(AudioItem item) {
        return null;
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return null;
    }

    Runnable itemInfo(AudioItem item) {
        return null;
    }

    Runnable trackInfoFailed() {
        return null;
    }

    boolean isShowingTrackInfo() {
        return false;
    }

    void clearShowingTrackInfo() {
    }

    /** The screen's own dialog fields, one line each. */
    String trackInfoText() {
        return "";
    }

    /**
     * A copy of the current playlist's tracks, refilled on each load or expand broadcast; the
     * adapter reads only this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so the progress updates run there.
     */
    private final Handler handler = new Handler();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private Button playPause;
    private Button stop;
    private ProgressBar progress;
    private TextView nowPlaying;
    private AlertDialog trackInfoDialog;
    /**
     * Kept so that a track-info dialog created later still shows the latest text.
     */
    private String trackInfo = "";
    AudioService audioService;
    CacheOperations cacheService;

    /**
     * Together with refreshControls, which re-posts it after a second, this forms the
     * once-a-second update loop while a track plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            refreshControls();
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((ServiceBinder<AudioService>) binder).getService();
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache key is the playlist id plus ".cache", e.g. "hits" gives "hits.cache".
            cacheService.switchCacheKey(getString(playlistResources()[0]) + ".cache");
            // Rows bound before the cache service connected show no state, so all of them are
            // redrawn.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the subclass prefix, e.g. "<prefix>broadcast.ERROR" becomes
            // "broadcast.ERROR".
            String action = intent.getAction().substring(actionPrefix().length());
            Playlist playlist = getCurrentPlaylist();
            // Checked first: a loaded playlist with no tracks is expanded instead of shown, so the
            // next branch only sees non-empty loads.
            if (action.equals("broadcast.PLAYLIST_LOADED") && playlist.tracks.isEmpty()) {
                expand();
            } else if (action.equals("broadcast.PLAYLIST_LOADED") || action.equals("broadcast.PLAYLIST_EXPANDED")) {
                tracks.clear();
                tracks.addAll(playlist.tracks);
                adapter.notifyDataSetChanged();
            } else if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // With no saved file, a trackless playlist with the resource id and name becomes
                // current, and EXPAND fills it.
                Playlist compact = new Playlist();
                compact.id = getString(playlistResources()[0]);
                compact.name = getString(playlistResources()[1]);
                setCurrentPlaylist(compact);
                expand();
            } else if (action.equals("broadcast.ERROR")) {
                Toast.makeText(AudioplayerActivity.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache event just redraws all rows; the intent's extras are not read.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(playlistResources()[1]);
        playPause = (Button) findViewById(R.id.play_pause);
        progress = (ProgressBar) findViewById(R.id.progress);
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioService.isPlaying()) {
                    audioService.pause();
                } else {
                    audioService.resume();
                }
                refreshControls();
            }
        });
        stop = (Button) findViewById(R.id.stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioService.stop();
                refreshControls();
            }
        });
        adapter = new TrackAdapter();
        RecyclerView list = (RecyclerView) findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(actionPrefix() + "broadcast." + action);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED"}) {
            cacheFilter.addAction(CACHE_BROADCAST + action);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Started as well as bound, so playback goes on after onDestroy unbinds.
        startService(new Intent(this, AudioService.class));
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        startService(new Intent("com.welnovia.djkopidangdutviralremix.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The load request begins the flow that playlistReceiver finishes.
        startService(createLoadIntent(getString(playlistResources()[2])));
    }

    @Override
    protected void onDestroy() {
        // CANCEL is sent only while the manager is loading or expanding.
        if (isManagerBusy()) {
            startService(new Intent(actionPrefix() + "action.CANCEL", null, this, managerClass()));
        }
        // Removes a pending progress update before the views go away.
        stopProgressUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void expand() {
        int[] res = playlistResources();
        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", res[3]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", res[4]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", res[5]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", res[6]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getString(res[2]));
        // Asks the manager to save the expanded playlist under the same file name that the load
        // request reads.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void play(AudioItem item) {
        // Plays the cached file when the cache service is bound and has the item; otherwise it
        // plays the item's own path.
        audioService.play(item, cacheService != null && cacheService.isItemCached(item.path)
                ? cacheService.getItemPath(item.path) : item.path);
        refreshControls();
    }

    void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Sets the controls from the player's state, and runs the progress updates while it plays and
     * no track info shows.
     */
    void refreshControls() {
        // Removing first keeps at most one update queued. Without a bound service, the controls
        // are left as they are and the loop stops.
        stopProgressUpdates();
        if (audioService == null) {
            return;
        }
        playPause.setEnabled(audioService.hasTrack());
        stop.setEnabled(audioService.hasTrack());
        playPause.setText(audioService.isPlaying() ? R.string.pause : R.string.play);
        nowPlaying.setText(audioService.getNowPlaying());
        // Both values are in milliseconds from MediaPlayer, and both are 0 until the track is
        // prepared.
        progress.setMax(audioService.getDuration());
        progress.setProgress(audioService.getPosition());
        // The loop pauses while track info shows; the dialog's dismiss listener calls
        // refreshControls to restart it.
        if (audioService.isPlaying() && !isShowingTrackInfo()) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    void showItemMenu(final AudioItem item) {
        // Keeps the first three menu entries, or four when the screen has track info, so the
        // track-info entry appears only when supported.
        String[] menu = Arrays.copyOf(getResources().getStringArray(R.array.item_menu), hasTrackInfo() ? 4 : 3);
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positions follow the order of the item_menu array: download, cancel,
                        // delete, then track info.
                        if (which == 0) {
                            cacheService.queueDownload(item.path);
                        } else if (which == 1) {
                            cacheService.cancelDownload(item.path);
                        } else if (which == 2) {
                            cacheService.deleteItem(item.path);
                        } else {
                            showTrackInfo(item);
                        }
                    }
                })
                .show();
    }

    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // A cached file is read by TrackEvents with the screen's listener, which reports back
        // through setTrackInfo; an uncached item uses the screen's itemInfo runnable, run here on
        // the UI thread.
        if (cacheService.isItemCached(item.path)) {
            TrackEvents.read(cacheService.getItemPath(item.path), trackListener(item));
        } else {
            itemInfo(item).run();
        }
    }

    /**
     * Called by the screen's track listener on the reading thread.
     */
    void setTrackInfo(final AudioItem item, final TrackResult result) {
        // A failed result runs the screen's trackInfoFailed runnable; otherwise the screen's
        // callback gets result.info, in both cases on the UI thread.
        runOnUiThread(result.failed ? trackInfoFailed() : new Runnable() {
            @Override
            public void run() {
                trackInfoCallback(item).onTrackInfo(result.info);
            }
        });
    }

    void applyTrackInfo() {
        trackInfo = trackInfoText();
        // onCreateDialog runs only once per id, so a dialog that already exists needs its message
        // set here.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfo);
        }
    }

    /**
     * Joins the non-empty values with newlines, e.g. lines("A", null, "", "B") gives "A\nB".
     */
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing clears the screen's track-info flag and restarts the progress updates.
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    clearShowingTrackInfo();
                    refreshControls();
                }
            });
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            state = (TextView) view.findViewById(R.id.track_state);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            String state = "";
            if (cacheService != null) {
                // A cached item shows the in_cache string; otherwise the state's ordinal indexes
                // cache_states, so that array must list the states in CacheItem.State's
                // declaration order.
                state = cacheService.isItemCached(item.path) ? getString(R.string.in_cache)
                        : getResources().getStringArray(R.array.cache_states)[cacheService.getCacheItem(item.path).state.ordinal()];
            }
            holder.state.setText(state);
            // Holders are recycled, so both listeners are set again on every bind to point at the
            // current item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
