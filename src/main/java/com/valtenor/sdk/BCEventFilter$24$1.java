package com.valtenor.sdk;

import java.util.List;

class BCEventFilter$24$1 implements BCPredicate {
    final BCEventFilter$24 owner;
    BCEventFilter$24$1(final BCEventFilter$24 owner) {
        this.owner = owner;
    }
    
    /**
     * Receives one category's custom values. It matches when any key is in the owning callback's
     * key list.
     */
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
