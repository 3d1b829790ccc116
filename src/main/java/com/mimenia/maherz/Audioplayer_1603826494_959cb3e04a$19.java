package com.mimenia.maherz;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the toast's Context.
 */
final class Audioplayer_1603826494_959cb3e04a$19
    implements Runnable
{

    Audioplayer_1603826494_959cb3e04a$19(Audioplayer_1603826494_959cb3e04a audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1603826494_959cb3e04a this$0;
}
