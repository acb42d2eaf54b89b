/*
 * Runs playlist jobs for the app as a background IntentService, which takes each LOAD, EXPAND or
 * SAVE intent in turn on a worker thread and reports the outcome through local broadcasts. Loading
 * reads a compact playlist file and rejects it when too old, expanding builds a full playlist from
 * four string-array resources, and saving writes the current playlist to a file. The result is
 * kept in a static current-playlist field that the rest of the package reads. Every status change
 * goes both to an instance field and to shared preferences, so static helpers can check progress
 * without a service instance. A CANCEL intent is caught in onStartCommand and flags the running
 * loader or expander.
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

public class Audioplayer_1609384351_ad978f9d16_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.";
	}
	
	/**
	 * The name of the shared preferences XML file used to save the state of the playlist manager
	 */
	public static final String PREFS_NAME = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager";
	
	/**
	 * Preference key under which setStatus stores the status enum's name; getStatus reads it back
	 * with valueOf.
	 */
	public static final String STATUS_PREFS_KEY = "STATUS";
	
	/**
	 * Actions supported, either as incoming intents to the service or as broadcasted intents to registered receivers 
	 */
	public static final String LOAD_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.action.LOAD";
	public static final String LOADED_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPAND_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.action.EXPAND";
	public static final String EXPANDED_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.action.SAVE";
	public static final String SAVED_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String CANCEL_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.action.CANCEL";
	public static final String ERROR_ACTION = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras data supported (in intents) 
	 */
	private static final long PLAYLIST_EXPIRES_MILLISECS = 1000*60*60*24; // expire in 1 day
	
	/**
	 * In/Out for intent <code>LOAD_ACTION</code> 
	 */
	public static final String FILENAME_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME";
	/**
	 * Zero disables the age check, because loadPlaylist compares ages only when the max age is
	 * greater than zero.
	 */
	private static final long AGE_EXTRA_NO_EXPIRY = 0;
	/**
	 * When a LOAD intent lacks this extra, the max age defaults to one day, that is 1000*60*60*24
	 * = 86,400,000 ms.
	 */
	public static final String MAX_AGE_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extras for intent <code>LOAD_ACTION</code>
	 */	
	public static final String LOAD_STATUS_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.STATUS";
	/**
	 * Sent back on loaded, expanded and error broadcasts so receivers can tell which playlist the
	 * result is about.
	 */
	public static final String PLAYLIST_ID_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * In/Out for intent <code>EXPAND_ACTION</code>
	 */
	public static final String FILES_RES_ID_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The resource-ID extras all default to 0 when absent and are passed straight to
	 * Resources.getStringArray.
	 */
	public static final String TITLES_RES_ID_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; a null filename still reads it,
	 * and savePlaylist then rejects the save.
	 */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	

	/**
	 * Static, so it outlives this service instance; it is replaced after a successful load or
	 * expand and read by SAVE and EXPAND requests.
	 */
	private static Playlist currentPlaylist = null; 

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, so it needs
	 * volatile; nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status, so callers need only a context. It returns UNKNOWN when no
	 * status has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences savedState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedState != null && savedState.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(savedState.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	/**
	 * Convenience method for checking whether expanding a playlist is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method for checking whether loading and/or expanding a playlist is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for checking whether saving and/or expanding a playlist is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audioplayer_1609384351_ad978f9d16_PlaylistManager() {
		super("Audioplayer_1609384351_ad978f9d16_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through LocalBroadcastManager, so only receivers registered in this
		// app's process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty name still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, PLAYLIST_EXPIRES_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Check whether loading or expanding was cancelled in the meantime
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Covers a cancel that arrived while loadPlaylist ran; a loaded playlist
						// is then dropped and not made current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent completedIntent = new Intent();
							completedIntent.setAction(LOADED_ACTION);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							Audioplayer_1609384351_ad978f9d16_PlaylistManager.setCurrentPlaylist(playlist);
							completedIntent.putExtra(FILENAME_EXTRA, filename);
							completedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(completedIntent);
						} else {
							// Playlist not loaded (e.g. because file not found)
							final Intent completedIntent = new Intent();
							completedIntent.setAction(NOT_LOADED_ACTION);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left in status: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							completedIntent.putExtra(LOAD_STATUS_EXTRA, status.name());
							completedIntent.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(completedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept apart from the playlist, which is replaced later, so error broadcasts
					// name the compact playlist that was asked for.
					final String compactPlaylistID = playlist.id;
					
					boolean savePlaylist = false;
					final int filesResourceID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResourceID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResourceID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResourceID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// A new expander per request, stored in the field so
								// onStartCommand and onDestroy can cancel it while expand runs.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									final String[] files  = resources.getStringArray(filesResourceID);
									final String[] titles  = resources.getStringArray(titlesResourceID);
									final String[] descriptions = resources.getStringArray(descriptionsResourceID);	
									final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
									final Playlist.PlaylistExpander expander = playlistExpander;
									// The expanded playlist keeps the compact playlist's author,
									// artwork, description and genre.
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.description = playlist.description;
									expander.genre = playlist.genre;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// Cancelled before expansion started: it reports using the compact ID and
						// returns, skipping the save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Catches a cancel that hit during expand, even when expand still returned a
					// playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the AudioService that a compact playlist has been expanded
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Regardless of whether or not the playlist is about to be saved, broadcast an EXPANDED message
							// so interested receivers can update themselves, with the new expanded playlist ID
							final Intent completedIntent = new Intent();
							completedIntent.setAction(EXPANDED_ACTION);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compact one as current, so a
							// later SAVE intent writes the expanded form.
							Audioplayer_1609384351_ad978f9d16_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							completedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcaster.sendBroadcast(completedIntent);
							
							// Only save a playlist if caller requested (by passing the 'save' extra)
							if (savePlaylist) {
								// Runs after the EXPANDED broadcast, so receivers hear of the
								// expansion and then of SAVED or an error.
								savePlaylist(expandedPlaylist, filename);
							} 
						} else {
							// Playlist is null
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compactPlaylistID);
						}
					}
				} else {
					// Playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing - cancel request is handled via onStartCommand below
			}
		}
	}
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared by load and save, so a cancel or onDestroy acts on whichever file job ran last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable; status then
	 * shows which, except a failed or cancelled load leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only load playlist if it's not cancelled or failed and it hasn't expired
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) { 
					long ageMillis = now - playlistLoader.timestamp;
					// Check for negative age in case of clock synchronization issues
					// A non-positive max age means no expiry
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the AudioService that a compact playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// Must be caught before IOException, its superclass, or Java rejects the later
				// catch; this gives NOT_FOUND its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING, and the error
	 * broadcast carries the filename when it is not null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new file object and stores it in playlistLoader, so a CANCEL
			// during the write targets it.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which handles both bad input and a
				// failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent completedIntent = new Intent();
		completedIntent.setAction(SAVED_ACTION);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(completedIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call on another thread sees the value once this
	 * returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus currentStatus) {
		SharedPreferences savedState = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (savedState != null) {
			final SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString(key, currentStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds broadcast extras and onDestroy; the preference feeds the static status
	 * queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFS_KEY, status);
	}
	
	/**
	 * The status extra is the current status, so callers must call setStatus first; after
	 * setStatus(NOT_FOUND) the extra is "NOT_FOUND".
	 */
	private void broadcastError(String filenameIfAny, String compactPlaylistIDIfAny) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(LOAD_STATUS_EXTRA, status.name());
		if (filenameIfAny != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filenameIfAny);
		}
		if (compactPlaylistIDIfAny != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, compactPlaylistIDIfAny);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is left to finish, but a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel unless saving (if saving then let it finish)
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}	
		super.onDestroy();
	}
	
	/**
	 * Returns the Intent required to start the playlist manager and load the specified compact playlist.
	 */
	static Intent createLoadIntent(Context context, String compactPlaylistFilename) {
		final Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1609384351_ad978f9d16_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, compactPlaylistFilename);
		loadIntent.putExtra(Audioplayer_1609384351_ad978f9d16_PlaylistManager.MAX_AGE_EXTRA, AGE_EXTRA_NO_EXPIRY);
		return loadIntent;
	}
	
}
