/*
 * Runnable bound to one activity and one item. run() clears the pending lookup state, resets the
 * scroll position and opens dialog 2 with only the item's own text.
 */
package com.dev.app.najwa.karam;

/**
 * Shows dialog 2 with only the item's title and description, after closing dialog 3.
 */
final class Audio373535_ItemInfoDisplay implements Runnable {

  final Audio373535 activity;
  final AudioItem item;

  Audio373535_ItemInfoDisplay(final Audio373535 callbackActivity, final AudioItem callbackItem) {
    activity = callbackActivity;
    item = callbackItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Cleared here as in Audio373535_TrackInfoResult, so either path leaves no pending task or
    // item behind.
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The new text starts scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.showDialog(2);
  }
}
