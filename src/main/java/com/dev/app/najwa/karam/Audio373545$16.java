package com.dev.app.najwa.karam;

/**
 * Listener for a Shoutcast info lookup tied to one AudioItem.
 */
final class Audio373545$16 implements ShoutcastInfoLoader.ResultListener {
    final Audio373545 outer;
    final AudioItem val$item;

    Audio373545$16(Audio373545 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onPathUpdated(String html, int status) {
        // Only statuses -3 and -1 store the returned html in lastBadHtml; other statuses ignore
        // it.
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio373545.access$3300(this.outer, this.val$item, shoutcastInfo);
    }
}
