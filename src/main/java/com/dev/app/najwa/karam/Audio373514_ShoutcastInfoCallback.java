package com.dev.app.najwa.karam;

final class Audio373514_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_ShoutcastInfoCallback(Audio373514 audio, AudioItem audioitem) {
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
        // Either way dialog 3 closes and the track is shown without stream data.
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
