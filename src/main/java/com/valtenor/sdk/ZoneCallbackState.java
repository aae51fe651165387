/*
 * Whether a one-shot dwell or in-zone callback already fired this stay.
 */
package com.valtenor.sdk;

enum ZoneCallbackState {
    BC_ZONE_MONITOR_NOT_CALLED_CALLBACK,
    BC_ZONE_MONITOR_CALLED_CALLBACK
}
