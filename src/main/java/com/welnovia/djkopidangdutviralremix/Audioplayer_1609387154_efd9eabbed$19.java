/*
 * Runnable that closes the getting-track-info dialog, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

final class Audioplayer_1609387154_efd9eabbed$19 implements Runnable
{
    final Audioplayer_1609387154_efd9eabbed owner;
    
    Audioplayer_1609387154_efd9eabbed$19(final Audioplayer_1609387154_efd9eabbed owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        // The getting-track-info dialog is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
