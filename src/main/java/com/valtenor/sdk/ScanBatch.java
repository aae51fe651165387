/*
 * Holds a raw item list and a count that is set separately, not derived from the list.
 */
package com.valtenor.sdk;

import java.util.List;

class ScanBatch {
    private int count;
    private List items;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public List getItems() {
        return items;
    }
}
