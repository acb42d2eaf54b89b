/*
 * Wraps a single MediaPlayer for one track at a time, prepared asynchronously. The playing flag
 * records whether the user wants sound, and prepared records whether the player can be asked for
 * position, duration, pause or start. onPrepared starts the track only if playing is still true,
 * so a pause during preparation holds. Completion, errors and destruction all go through stop(),
 * which releases the player and clears every field. A static playlist reference, set by the
 * playlist managers, supplies the name shown in getNowPlaying.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer. Started by the player screens, which bind to it for
 * the controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The playlist last loaded or expanded by a playlist manager, on its worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * Called from a manager's worker thread; the field is volatile so the UI thread sees the new
     * playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    private MediaPlayer player;
    private AudioItem item;
    private boolean prepared;
    private boolean playing;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the item from the given source, a cached file or the item's URL.
     */
    public void play(AudioItem audioItem, String source) {
        // Releases any previous player first, so two tracks never play at once.
        stop();
        item = audioItem;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before preparing, so onPrepared starts playback unless pause() comes first.
        playing = true;
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source resets everything, so hasTrack() becomes false.
            stop();
        }
    }

    public void pause() {
        playing = false;
        // Before preparation, only the flag changes, and onPrepared will then leave the player
        // idle.
        if (prepared) {
            player.pause();
        }
    }

    public void resume() {
        // With no track, playing stays false, so the play button cannot put the service into a
        // playing state with nothing loaded.
        playing = item != null;
        if (prepared) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
        }
        player = null;
        item = null;
        prepared = false;
        playing = false;
    }

    /**
     * True from play() or resume() until pause(), stop() or the end of the track, prepared or not.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * True from play() until stop(), paused or not.
     */
    public boolean hasTrack() {
        return item != null;
    }

    public int getPosition() {
        // 0 until prepared, and also after stop(), so the progress bar reads 0 of 0.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * The title of the track in hand and the name of the playlist last loaded or expanded.
     */
    public String getNowPlaying() {
        if (item == null) {
            return "";
        }
        Playlist current = playlist;
        // E.g. a track "Song" in playlist "Hits" gives "Song - Hits"; it is just "Song" when no
        // playlist or name is known.
        return current != null && current.name != null ? item.title + " - " + current.name : item.title;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playing) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
