/*
 * Keeps teams whose owner's user name exactly equals the given string; teams with no owner are
 * rejected.
 */
package com.valtenor.sdk;

final class TeamOwnerPredicate implements BCPredicate {

    final String ownerName;

    TeamOwnerPredicate(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean matchesOwner(BCTeam team) {

        if (team.getOwner() == null) {
            return false;
        }

        // equals is called on the owner's user name, so that name must not be null.
        return team.getOwner().getUserName().equals(ownerName);
    }

    @Override
    public boolean apply(Object o) {

        return matchesOwner((BCTeam) o);
    }
}
