/*
 * Single-method callback that receives a TrackDetails object.
 */
package com.mivorio.dev599241.app626400;

interface TrackDetailsCallback {
  void onDetailsLoaded(TrackDetails details);
}
