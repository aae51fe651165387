/*
 * Predicate over a list of categories, true as soon as one category name is in the owning filter's
 * categoryNames; apply casts its argument to List, and an empty list gives false.
 */
package com.valtenor.sdk;

import java.util.List;

class CategoryNamePredicate implements BCPredicate {
    final CategoriesNamedFilter owner;
    CategoryNamePredicate(final CategoriesNamedFilter owner) {
        this.owner = owner;
    }
    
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
