/*
 * Keeps site activity monitors whose current site state equals the given state, compared with ==.
 */
package com.valtenor.sdk;

final class SiteStatePredicate implements BCPredicate {
    final BCSite.BCSiteState state;

    SiteStatePredicate(BCSite.BCSiteState state) {
        this.state = state;
    }

    public boolean matchesState(BCSiteActivityMonitor siteActivityMonitor) {
        return siteActivityMonitor.getSiteState() == state;
    }

    @Override
    public boolean apply(Object o) {
        return matchesState((BCSiteActivityMonitor)o);
    }
}
