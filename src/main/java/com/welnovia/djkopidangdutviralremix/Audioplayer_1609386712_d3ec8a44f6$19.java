package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

final class Audioplayer_1609386712_d3ec8a44f6$19
    implements Runnable
{
    final Audioplayer_1609386712_d3ec8a44f6 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1609386712_d3ec8a44f6$19(Audioplayer_1609386712_d3ec8a44f6 audioplayer_1609386712_d3ec8a44f6)
    {
        this$0 = audioplayer_1609386712_d3ec8a44f6;
    }
}
