/*
 * Routes the stream metadata fetch for one item to the outer activity's showTrackInfo. Success
 * passes the fetched info. Any error passes ShoutcastInfo.empty(), so the dialog still opens.
 */
package com.dev.app.najwa.karam;

/**
 * Result callback bound to one AudioItem, which is passed on with the result.
 */
final class Audio373547_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio373547 outer;
    final AudioItem item;

    Audio373547_ShoutcastInfoCallback(Audio373547 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorType) {
        // only these error types keep the received text
        switch (errorType) {
            // Any other error type leaves lastBadHtml as it was.
            case MetadataFetchTask.HTTP_ERROR:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // Only the latest such html argument is kept, since each error overwrites it.
                this.outer.lastBadHtml = html;
                break;
        }
        // The track is still shown, without stream data.
        this.outer.showTrackInfo(this.item, ShoutcastInfo.empty());
    }
}
