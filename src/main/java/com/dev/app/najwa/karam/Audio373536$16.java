package com.dev.app.najwa.karam;

final class Audio373536$16 implements UrlInfoTask.LoadCallback {
  final Audio373536 this$0;
  final AudioItem item;

  Audio373536$16(Audio373536 activity, AudioItem item) {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onDetailsLoaded(ShoutcastInfo info) {
    this.this$0.showTrackInfo(this.item, info);
  }

  @Override
  public final void onPathResult(String html, int code) {
    // Only codes -3 and -1 store the returned html in lastHtml; any other code leaves the old
    // value.
    if(code == -3 || code == -1)
      this.this$0.lastHtml = html;
  }
}
