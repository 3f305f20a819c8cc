/*
 * Runnable that shows the track dialog for an item using only its own text.
 * Audio373536_ShoutcastInfoCallback also runs it directly when a stream fetch fails.
 */
package com.dev.app.najwa.karam;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and Shoutcast
 * fields are blank.
 */
final class Audio373536_ItemInfoDisplay implements Runnable {
  final Audio373536 activity;
  final AudioItem item;

  Audio373536_ItemInfoDisplay(Audio373536 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio373536.GETTING_TRACK_INFO);
    activity.clearTrackInfo();
    // The views are refreshed right after clearing, before the new fields are set.
    activity.updateTrackInfoViews();
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    // applyTrackInfo runs after all six fields are assigned and before showingTrackInfo is set.
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio373536.TRACK_INFO);
  }
}
