package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be obtained.
 */
final class Audioplayer_1606656293_b842d3e246_TrackInfoErrorTask implements Runnable
{
final AudioplayerActivity activity;

    Audioplayer_1606656293_b842d3e246_TrackInfoErrorTask(AudioplayerActivity activity)
{
    this.activity = activity;
}

    @Override
    public final void run()
{
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
