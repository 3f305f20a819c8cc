package com.dev.app.najwa.karam;

final class Audio373516_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {

    private final Audio373516 owner;

    private final AudioItem item;

    Audio373516_ShoutcastInfoCallback(Audio373516 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; any other code
        // leaves it unchanged.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
        // Fetch errors still open the info dialog, just without stream data.
        owner.showTrackInfo(item, null);
    }

}
