/*
 * Callback for a login attempt: one method reports success with the user and a reload flag, the
 * other reports an error message.
 */
package com.allalin.twixlreader.callbacks;

import com.allalin.twixlreader.shared.model.TWXUser;

/**
 * Result of a login attempt
 */
public interface TWXCallbackLogin {
    void didSucceedWithUser(TWXUser user, boolean forceFullReload);

    void failedWithError(String error);
}
