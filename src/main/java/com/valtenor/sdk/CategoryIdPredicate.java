/*
 * Predicate over a list of categories, true as soon as one category ID is in the owning filter's
 * categoryIDs; apply casts its argument to List, and an empty list gives false.
 */
package com.valtenor.sdk;

import java.util.List;

class CategoryIdPredicate implements BCPredicate {
    final CategoriesWithIdsFilter owner;
    CategoryIdPredicate(final CategoriesWithIdsFilter owner) {
        this.owner = owner;
    }
    
    public boolean hasMatchingCategoryID(List<BCCategory> categories) {
        for (BCCategory category: categories) {
            if (owner.categoryIDs.contains(category.getCategoryID())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object o) {
        return hasMatchingCategoryID((List) o);
    }
}
