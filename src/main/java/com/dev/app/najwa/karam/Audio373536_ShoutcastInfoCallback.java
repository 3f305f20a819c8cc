package com.dev.app.najwa.karam;

final class Audio373536_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio373536 this$0;
  final AudioItem item;

  Audio373536_ShoutcastInfoCallback(Audio373536 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    this.this$0.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 (no status page there) store the stream URL in lastHtml, so it is not
    // asked again; any other code leaves the old value.
    if(code == -3 || code == -1)
      this.this$0.lastHtml = url;
    // The progress dialog closes and the track is shown without stream data.
    new Audio373536_ItemInfoDisplay(this.this$0, this.item).run();
  }
}
