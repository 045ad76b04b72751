/*
 * Checks that UnsupportedLibC rejects three calls of different kinds by throwing one shared
 * UnsupportedOperationException with a fixed message.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UnsupportedLibCTest {

    @Test
    void everyCallThrowsTheSharedUnsupportedOperationException() {
        LibC libC = new UnsupportedLibC();
        UnsupportedOperationException first = assertThrows(UnsupportedOperationException.class, () -> libC.setreuid(0, 0));
        assertEquals("User switching is not supported on this operating system", first.getMessage());
        // assertSame requires the very same instance, not just an equal message or the same type.
        assertSame(first, assertThrows(UnsupportedOperationException.class, () -> libC.getpwnam("root")));
        assertSame(first, assertThrows(UnsupportedOperationException.class, () -> libC.readGroup(null)));
    }
}
