/*
 * Keeps beacons or sites whose team ID exactly equals the given string. Objects of any other type,
 * or with no team ID, are rejected.
 */
package com.valtenor.sdk;

final class TeamIdPredicate implements BCPredicate {

    final String teamId;

    TeamIdPredicate(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public boolean apply(Object o) {

        String storedId = null;

        if(o instanceof BCBeaconInternal){
            BCBeaconInternal beaconInternal = (BCBeaconInternal)o;
            // A null ID returns early, so storedId is never null at the final equals.
            if(beaconInternal.getTeamID() == null){
                return false;
            }
            storedId = beaconInternal.getTeamID();
        }else if(o instanceof BCSiteInternal){
            BCSiteInternal siteInternal = (BCSiteInternal)o;
            if(siteInternal.getTeamID() == null){
                return false;
            }
            storedId = siteInternal.getTeamID();
        }
        else{
            return false;
        }
        // The comparison is case-sensitive, and a null teamId matches nothing.
        return storedId.equals(teamId);
    }
}
