/*
 * String and collection helpers for blank checks, comparing collection contents, and UUID checks.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

class StringUtils {

    private static String getNilUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * True for null, empty, or whitespace-only input, because trim removes leading and trailing
     * characters up to space.
     */
    public static boolean isBlank(String input) {
        if (input == null || input.trim().length() == 0)
            return true;
        return false;
    }

    /**
     * The sizes must match, and a copy of target with every source element removed must then be
     * empty. Two empty collections match, and neither argument is changed.
     */
    public static boolean hasSameElements(Collection target, Collection source) {
        boolean result = true;

        if (target.size() != source.size()) {
            return false;
        }
        ArrayList<Object> targetCopy = new ArrayList<Object>(target);
        targetCopy.removeAll(source);
        if (targetCopy.size() == 0) {


        } else {
            result = false;
        }
        return result;
    }

    /**
     * Exact string comparison, called on uuid, so uuid must not be null.
     */
    public static boolean isNilUuid(String uuid) {
        return uuid.equals(getNilUuid());
    }

    public static boolean isValidUuid(String uuid) {

        // UUID.fromString throws for malformed text or null input, and either case returns false.
        try {
            UUID u = UUID.fromString(uuid);
        } catch (Exception e) {

            return false;

        }

        return true;
    }
}
