package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

final class Audioplayer_1609387154_efd9eabbed$19 implements Runnable
{
    final Audioplayer_1609387154_efd9eabbed this$0;
    
    Audioplayer_1609387154_efd9eabbed$19(final Audioplayer_1609387154_efd9eabbed this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
