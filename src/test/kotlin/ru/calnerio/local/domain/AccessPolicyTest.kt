/*
 * Pins the free-tier limits in AccessPolicy, where the first argument is whether a subscription is
 * active and true lifts every limit.
 */
package ru.calnerio.local.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessPolicyTest {
    @Test
    fun freeLimitIsFifteenClients() {
        // With 14 existing clients one more may be created, but not with 15. The entry limit sits
        // one higher: 15 is allowed and 16 refused.
        assertTrue(AccessPolicy.canCreateClient(false, 14))
        assertFalse(AccessPolicy.canCreateClient(false, 15))
        assertTrue(AccessPolicy.canCreateClient(true, 15))
        assertTrue(AccessPolicy.canCreateEntry(false, 15))
        assertFalse(AccessPolicy.canCreateEntry(false, 16))
        assertTrue(AccessPolicy.canCreateEntry(true, 16))
    }

    @Test
    fun onlyThePrimaryFolderOpensWithoutSubscription() {
        // A null primary folder allows any folder, and a folder other than the primary opens only
        // when it is the current one. A null folder is refused once a primary folder is set.
        assertTrue(AccessPolicy.canOpenFolder(false, null, "a"))
        assertTrue(AccessPolicy.canOpenFolder(false, "a", "a"))
        assertFalse(AccessPolicy.canOpenFolder(false, "a", "b"))
        assertTrue(AccessPolicy.canOpenFolder(false, "a", "b", current = "b"))
        assertFalse(AccessPolicy.canOpenFolder(false, "a", null, current = null))
        assertTrue(AccessPolicy.canOpenFolder(true, "a", "b"))
    }
}
