package com.elrerex.juicewrld;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying no track info.
 */
final class Audio552933$19 implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }

    Audio552933$19(Audio552933 activity) {
        owner = activity;
    }

    final Audio552933 owner;
}
