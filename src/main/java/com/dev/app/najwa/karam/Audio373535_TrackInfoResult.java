/*
 * Callback bound to one activity and item for a finished tag lookup. It ends the pending lookup,
 * builds the displayed fields from the item and the tags, resets the scroll position and opens
 * dialog 2.
 */
package com.dev.app.najwa.karam;

/**
 * Fills the activity's track info fields from a lookup result, closes dialog 3 and shows dialog 2.
 */
final class Audio373535_TrackInfoResult implements TrackInfoCallback {

  final Audio373535 activity;
  final AudioItem item;

  Audio373535_TrackInfoResult(final Audio373535 callbackActivity, final AudioItem callbackItem) {
    activity = callbackActivity;
    item = callbackItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    // Cleared as soon as any result arrives, null included.
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with the item's title and description and empty
    // artist, album and year.
    if (trackInfo != null) {
      // A tag title replaces the item title only when non-empty.
      if (trackInfo.title != null && trackInfo.title.length() > 0)
        activity.trackInfoTitle = trackInfo.title;
      // Copied as they are, so null tags stay null. Example: a tag title of "" with item title
      // "Intro" leaves "Intro".
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Every new result starts scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.showDialog(2);
  }
}
