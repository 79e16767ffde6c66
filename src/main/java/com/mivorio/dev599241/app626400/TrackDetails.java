/*
 * Plain mutable holder with three package-private string fields.
 */
package com.mivorio.dev599241.app626400;

/**
 * A file's tags as TrackDetailsCallback receives them.
 */
final class TrackDetails {
  String artist;
  String album;
  String year;
}
