/*
 * Routes a stream metadata fetch for one item into the activity's showTrackInfo. When the fetch
 * fails it passes ShoutcastInfo.empty(), so the dialog still opens.
 */
package com.dev.app.najwa.karam;

/**
 * Callback for the Shoutcast info lookup of one item.
 */
final class Audio373535_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {

  final Audio373535 activity;
  final AudioItem item;

  Audio373535_ShoutcastInfoCallback(final Audio373535 callbackActivity, final AudioItem callbackItem) {
    activity = callbackActivity;
    item = callbackItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int result) {
    switch (result) {
      // HTTP_ERROR and NOT_A_STATUS_PAGE record the URL in lastBadHtml, and other codes are ignored.
      case MetadataFetchTask.HTTP_ERROR:
      case MetadataFetchTask.NOT_A_STATUS_PAGE:
        // Only the latest such url is kept. No case exists for other codes, so they go straight on
        // to showTrackInfo.
        activity.lastBadHtml = url;
        break;
    }
    // The track is still shown, without stream data, and that closes the progress dialog.
    activity.showTrackInfo(item, ShoutcastInfo.empty());
  }
}
