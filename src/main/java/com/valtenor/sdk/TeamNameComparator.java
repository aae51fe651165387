/*
 * Orders teams by name using the default locale's collation, and reverses the order when ascending
 * is false.
 */
package com.valtenor.sdk;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

final class TeamNameComparator implements Comparator {

    final boolean ascending;
    TeamNameComparator(boolean ascending){
        this.ascending = ascending;
    }

    public int compareNames(BCTeam lhs, BCTeam rhs) {
        Collator collator = Collator.getInstance(Locale.getDefault());
        // TERTIARY strength keeps case and accent differences, so "team" and "Team" are not equal.
        // A new collator is created for every comparison.
        collator.setStrength(Collator.TERTIARY);

        int result = collator.compare(lhs.getName(), rhs.getName());

        return ascending ? result : -result;
    }


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareNames((BCTeam) lhs, (BCTeam) rhs);
    }
}
