package com.valtenor.sdk;

import java.util.List;

class BCEventFilter$23$1 implements BCPredicate {
    final BCEventFilter$23 owner;
    BCEventFilter$23$1(final BCEventFilter$23 owner) {
        this.owner = owner;
    }
    
    /**
     * Receives a beacon's categories as a list. It matches when any category name is in the owning
     * callback's name list.
     */
    public boolean hasMatchingCategoryName(List<BCCategory> categories) {
        for (BCCategory category: categories) {
            if (owner.categoryNames.contains(category.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object o) {
        return hasMatchingCategoryName((List) o);
    }
}
