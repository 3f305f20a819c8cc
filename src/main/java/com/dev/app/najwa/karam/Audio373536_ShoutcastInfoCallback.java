/*
 * Handles the stream metadata fetch for one item. A result goes to showTrackInfo. An error falls
 * back to Audio373536_ItemInfoDisplay, which runs at once on the calling thread.
 */
package com.dev.app.najwa.karam;

final class Audio373536_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio373536 activity;
  final AudioItem item;

  Audio373536_ShoutcastInfoCallback(Audio373536 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    // The result is passed on unchanged, together with the bound item.
    activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only HTTP_ERROR and NOT_A_STATUS_PAGE store the stream URL in lastHtml, so it is not
    // asked again; any other code leaves the old value.
    if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
      activity.lastHtml = url;
    // The progress dialog closes and the track is shown without stream data.
    new Audio373536_ItemInfoDisplay(activity, this.item).run();
  }
}
