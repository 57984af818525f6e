package com.allalin.twixlreader.shared.categories;

import java.util.UUID;

/**
 * Util functions for working with UUIDs. Uses {@link java.util.UUID} as internal mechanism.
 * */
public final class TWXUUID {

    private TWXUUID() { }

    //region Public Methods
    public static String UUIDString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    //endregion

}
