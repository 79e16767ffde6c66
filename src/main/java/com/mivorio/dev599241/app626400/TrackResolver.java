/*
 * Holds only the ResolverListener callback, which receives either an error message with a code or
 * the resolved TrackMetadata.
 */
package com.mivorio.dev599241.app626400;

final class TrackResolver {

  interface ResolverListener {
    void onError(String message, int code);

    void onResolved(TrackMetadata track);
  }
}
