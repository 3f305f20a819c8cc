/*
 * Passes a stream metadata result for one item to the owner's showTrackInfo. On an error it passes
 * null as the info, so showTrackInfo must accept null.
 */
package com.dev.app.najwa.karam;

final class Audio373516_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {

    private final Audio373516 owner;

    private final AudioItem item;

    Audio373516_ShoutcastInfoCallback(Audio373516 owner, AudioItem item) {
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
            // The url argument is what is kept. Each such error overwrites the one before.
            owner.lastBadHtml = url;
        }
        // Fetch errors still open the info dialog, just without stream data.
        owner.showTrackInfo(item, null);
    }

}
