/*
 * Predicate over a list of custom values, true as soon as one value's key is in the owning
 * filter's keys list, which is read through owner on each call; an empty list gives false.
 */
package com.valtenor.sdk;

import java.util.List;

class CategoryCustomValueKeyPredicate implements BCPredicate {
    final CategoriesWithCustomValueKeysFilter owner;
    CategoryCustomValueKeyPredicate(final CategoriesWithCustomValueKeysFilter owner) {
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
