/*
 * Loads, expands and saves playlists on a single background worker, and reports each outcome as a
 * local broadcast. A load reads a playlist file and rejects it if it is older than a maximum age.
 * An expand builds a new playlist from the current one plus four parallel string-array resources,
 * and can then save it. The shared current playlist is held in a static field, so other components
 * in the process can read it without a service instance. Cancel commands are handled on the main
 * thread by setting volatile flags and cancelling the file and expander objects that the worker is
 * using.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save commands one at a time on the IntentService worker thread. Results go
 * out as local broadcasts. The status is also written to SharedPreferences, so the static
 * isLoadingOrExpanding/isExpanding/isSavingOrExpanding checks can read it from any component.
 */
public class Audioplayer_1609387154_efd9eabbed_PlaylistManager extends IntentService {

  /**
   * Obtained in onCreate rather than the constructor, because a Context is needed and is only
   * usable once the service is created.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * These three fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * Mirrors the status last written to SharedPreferences; broadcastError and the not-loaded
   * broadcast copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status;



  public Audioplayer_1609387154_efd9eabbed_PlaylistManager() {

    // The name given to super names the worker thread that runs onHandleIntent.
    super("Audioplayer_1609387154_efd9eabbed_PlaylistManager");

    status = PlaylistStatus.UNKNOWN;
  }



  @Override
  public void onCreate() {

    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }



  @Override
  public void onDestroy() {

    // A load in progress is marked cancelled on destroy, but a file being written is left alone so
    // a save can finish.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }



  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Exceptionally - for cancelling purposes only - onStartCommand() is
    // used instead of onHandleIntent(). When a second command is issued from another
    // function while this service is loading/expanding/saving a playlist, a first
    // thread is already created and actual work is done by it.

    if (intent != null) {
      // Cancel is handled here because onHandleIntent runs commands in order, so a cancel queued
      // there would only arrive after the current command had finished.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The intent is still handed to super, so a cancel is also queued and later reaches the empty
    // ACTION_CANCEL branch of onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }



  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      Playlist currentPlaylist;
      final String action = intent.getAction();
      String filename, playlistId;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is absent; a value of 0 turns the age check off.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
        // A missing or empty filename fails at once with ERROR_LOADING, before any file object is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        // loadPlaylist has just replaced playlistFile, so this check looks at the file used by
        // this load, as well as the global flag and any expander from an earlier expand.
        if (! cancelled &&
            (playlistFile == null || ! playlistFile.isCancelled()) &&
            (this.expander == null || ! this.expander.isCancelled())) {
          // A null result without cancellation means the file was stale, not found, failed or
          // unreadable; the status extra tells the receiver which.
          if (loadedPlaylist == null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_LIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
        }
        else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_LIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static current playlist is set before the broadcast goes out, so receivers that
          // call getCurrentPlaylist already see the new one.
          setCurrentPlaylist(currentPlaylist);
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID,currentPlaylist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        // Expanding needs a playlist that an earlier load or expand has already made current;
        // otherwise it fails with ERROR_EXPANDING.
        currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = currentPlaylist.id;
        // Each resource id defaults to 0 when the extra is missing.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving is only considered when the filename is not empty; a null filename gets past this
        // check, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
        if (! "".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else {
          Resources resources = getResources();
          if (resources != null) {
            // The expander is stored in a field before expanding so that a cancel arriving on the
            // main thread can stop it part way through.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = currentPlaylist.author;
              expander.artwork = currentPlaylist.artwork;
              expander.description = currentPlaylist.description;
              expander.genre = currentPlaylist.genre;
              expandedPlaylist = expander.expand(files, titles,
                  descriptions, trackTypes)
                  .build();
            }
          }
        }

        // A cancel during expansion wins even if a playlist was built; that result is then
        // dropped.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // On success, AudioService is notified, the expanded playlist replaces the current one and
        // the expanded broadcast is sent. Only then does the optional save run, sending its own
        // saved or error broadcast.
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_LIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        Playlist savedPlaylist = Audioplayer_1609387154_efd9eabbed_PlaylistManager.getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(savedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }



  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;

    // The new file object is stored in the field before load starts, so a concurrent cancel marks
    // this load and not an earlier one.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Example: with the default maximum of 86 400 000 ms and a file stamped 25 hours (90 000
        // 000 ms) before now, the age exceeds the maximum, so the status is STALE and null is
        // returned. A timestamp in the future gives a negative age and is also STALE.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.isFailed()) {
          // Loading has been cancelled or has failed
          // -> leave playlist null
        }
        else {
          long ageMillisecs = now - playlistFile.timestamp;
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // Only a fresh, uncancelled and successful load produces a playlist and notifies
            // AudioService.
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        // Caller sets currentPlaylist once the playlist is ready
      }
      catch (FileNotFoundException x) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }



  /**
   * Only a successful write returns early. A null playlist, a null or empty filename, or an
   * IOException all fall through to ERROR_SAVING. The field playlistFile is replaced, so it no
   * longer refers to any earlier load.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }



  private void broadcastSaved(String filename) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_LIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }



  /**
   * Reads the status field, so callers must call setStatus before calling this method; each caller
   * shown does so.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }



  private static final String PREFS_STATUS = "STATUS";



  /**
   * Held in memory only and shared by every instance in the process; it is not written to storage.
   */
  private static Playlist currentPlaylist = null;



  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }



  static void setCurrentPlaylist(Playlist playlist) {

    currentPlaylist = playlist;
  }



  private void setStatus(PlaylistStatus status) {

    // The field and the stored preference are set together, so the broadcast extras and the static
    // checks agree.
    this.status = status;

    writeStatus(PREFS_STATUS, status);
  }



  /**
   * The static checks read the stored status, so they work while no service instance exists; any
   * status other than the named ones returns false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {

    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }



  static boolean isExpanding(ContextWrapper context) {

    return readStatus(context) == PlaylistStatus.EXPANDING;
  }



  static boolean isSavingOrExpanding(ContextWrapper context) {

    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }



  private void writeStatus(String name, PlaylistStatus value) {

    // The preferences file is named by the action prefix without its trailing dot; readStatus
    // derives the same name. commit writes synchronously, which blocks only the worker thread.
    SharedPreferences preferences = getSharedPreferences(getActionPrefix()
        .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, value.name());
        editor.commit();
      }
    }
  }



  static PlaylistStatus readStatus(ContextWrapper context) {

    // UNKNOWN is returned when nothing has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1609387154_efd9eabbed_PlaylistManager
        .getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREFS_STATUS)) {
      String string = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(string);
    }

    return status;
  }



  /**
   * Broadcast and action names share the action prefix, but the extras use a different prefix.
   */
  public static final String BROADCAST_LIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_LIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_LIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_LIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";



  public static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";

  public static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";

  public static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  public static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";



  private static final String EXTRA_PREFIX =
      "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";



  /**
   * 1000 * 60 * 60 * 24 = 86 400 000 ms.
   */
  public static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;



  public static String getActionPrefix() {

    // Ends with a dot so the suffixes can be appended directly; writeStatus and readStatus strip
    // that dot.
    return "com.welnovia.djkopidangdutviralremix.Audioplayer_1609387154_efd9eabbed.PlaylistManager.";
  }



  /**
   * Sets a maximum age of 0, so loads started through this intent never get the STALE status.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent(
        Audioplayer_1609387154_efd9eabbed_PlaylistManager.ACTION_LOAD, null,
        context, Audioplayer_1609387154_efd9eabbed_PlaylistManager.class);

    intent.putExtra(Audioplayer_1609387154_efd9eabbed_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1609387154_efd9eabbed_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        0L);

    return intent;
  }



}
