/*
 * Immutable value of six integer figures and a song title, which UrlInfoTask builds from the
 * status page's comma fields, taken in the same order as the constructor's parameters.
 */
package com.mivorio.dev599241.app626400;

/**
 * The figures a live stream's server gives on its status page. empty() is the one object that
 * stands for no figures.
 */
final class TrackMetadata {

  /**
   * A single shared all-zero instance with an empty title; because empty() always returns this
   * same object, callers can recognise it by identity.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int streamStatus;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  static TrackMetadata empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
