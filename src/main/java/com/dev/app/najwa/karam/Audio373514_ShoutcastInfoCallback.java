/*
 * Passes the result of a stream metadata fetch for one item to the owner's showTrackInfo. On an
 * error it passes ShoutcastInfo.empty() instead, so the info dialog opens in both cases.
 */
package com.dev.app.najwa.karam;

final class Audio373514_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_ShoutcastInfoCallback(Audio373514 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only HTTP_ERROR and NOT_A_STATUS_PAGE keep the returned text in lastBadHtml; any other code
        // leaves it unchanged.
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            // The value stored is the url argument. Each such error overwrites it, so only the
            // latest one is kept.
            owner.lastBadHtml = url;
        }
        // Either way dialog 3 closes and the track is shown without stream data.
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
