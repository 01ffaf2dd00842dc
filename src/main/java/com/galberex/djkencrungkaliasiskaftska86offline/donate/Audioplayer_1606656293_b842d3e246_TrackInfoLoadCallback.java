package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * Load callback holding the activity and the item whose track info is being loaded.
 */
final class Audioplayer_1606656293_b842d3e246_TrackInfoLoadCallback implements AudioLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1606656293_b842d3e246_TrackInfoLoadCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        // Hands the loaded info and the item back to the activity.
        AudioplayerActivity.readTrackDetails(activity, item, trackinfo);
    }

    @Override
    public final void onResponse(String cookies, int code)
    {
        // Only a new or changed session stores the cookies; other codes are ignored.
        if(code == AudioLoader.RESPONSE_NEW_SESSION || code == AudioLoader.RESPONSE_SESSION_CHANGED)
        {
            activity.cookies = cookies;
        }
    }
}
