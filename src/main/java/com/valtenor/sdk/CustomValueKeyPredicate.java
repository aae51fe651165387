/*
 * Predicate over a list of custom values, true as soon as one key is in the owning
 * CustomValuesWithKeysFilter's keys list; apply casts its argument to List, and an empty list
 * gives false.
 */
package com.valtenor.sdk;

import java.util.List;

class CustomValueKeyPredicate implements BCPredicate {
    final CustomValuesWithKeysFilter owner;
    CustomValueKeyPredicate(final CustomValuesWithKeysFilter owner) {
        this.owner = owner;
    }
    
    public boolean hasMatchingCustomValueKey(List<BCCustomValue> customValues) {
        for (BCCustomValue customValue : customValues) {
            if(owner.keys.contains(customValue.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object o) {
        return hasMatchingCustomValueKey((List) o);
    }
}
