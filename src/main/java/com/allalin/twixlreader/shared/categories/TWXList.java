package com.allalin.twixlreader.shared.categories;

import java.util.List;

public final class TWXList {

    private TWXList() { }

    /** Returns the last element of the list, or null if the list is empty. */
    public static <T> T getLast(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }
}
