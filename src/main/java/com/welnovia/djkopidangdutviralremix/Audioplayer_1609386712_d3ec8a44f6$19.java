package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

/**
 * Runnable that ends a failed track info request by closing the owner's waiting dialog and showing
 * a long toast saying the info could not be fetched.
 */
final class Audioplayer_1609386712_d3ec8a44f6$19
    implements Runnable
{
    final Audioplayer_1609386712_d3ec8a44f6 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        // The getting-track-info dialog is removed before the message shows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1609386712_d3ec8a44f6$19(Audioplayer_1609386712_d3ec8a44f6 owner)
    {
        this.owner = owner;
    }
}
