package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

// Toast that the track info could not be retrieved

final class Audioplayer_1609385880_3a284d7264$19 implements Runnable {
    final Audioplayer_1609385880_3a284d7264 owner;

    Audioplayer_1609385880_3a284d7264$19(Audioplayer_1609385880_3a284d7264 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // The pending getting-track-info dialog is removed, and a long toast appears instead of the
        // info dialog.
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
