/*
 * Maps a scanned token to a beacon; callers treat null as unknown.
 */
package com.valtenor.sdk;

interface BeaconLookup {
  BCBeacon findBeacon(String token);
}
