/*
 * Callback told when items are added to or removed from a list, and asked whether any items are
 * held.
 */
package com.valtenor.sdk;

import java.util.List;

interface ListListener {
    void onItemsAdded(List items);

    void onItemsRemoved(List items);

    boolean hasItems();
}
