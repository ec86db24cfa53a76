/*
 * Checks the license value types: Limited, Unlimited and NoLicenses capacities, added up, compared
 * and tested against a usage count, and Expiring and Permanent terms ordered by isBefore.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class LicenseCapacityTest {

    @Test
    void capacitiesAddUpAndUnlimitedAbsorbs() {
        // 10 plus 20 gives a Limited of 30.
        LicenseCapacity sum = new Limited(10).plus(new Limited(20));
        assertEquals(30, ((Limited) sum).getCapacity());
        assertSame(Unlimited.INSTANCE, new Limited(10).plus(Unlimited.INSTANCE));
        assertSame(Unlimited.INSTANCE, Unlimited.INSTANCE.plus(new Limited(10)));
        // A capacity too large for an Int becomes Unlimited rather than overflowing.
        assertSame(Unlimited.INSTANCE, new Limited(Integer.MAX_VALUE).plus(new Limited(1)));
    }

    @Test
    void capacitiesCompareAndCoverUsage() {
        // The ordering runs NoLicenses, then Limited, then Unlimited, with NoLicenses equal to
        // Limited(0).
        assertTrue(new Limited(5).compareTo(Unlimited.INSTANCE) < 0);
        assertTrue(Unlimited.INSTANCE.compareTo(new Limited(Integer.MAX_VALUE)) > 0);
        assertTrue(NoLicenses.INSTANCE.compareTo(new Limited(1)) < 0);
        assertEquals(0, NoLicenses.INSTANCE.compareTo(new Limited(0)));
        // hasCapacityFor includes the limit: 5 fits in 5, 6 does not.
        assertTrue(new Limited(5).hasCapacityFor(5));
        assertFalse(new Limited(5).hasCapacityFor(6));
        assertFalse(NoLicenses.INSTANCE.hasCapacityFor(1));
        assertTrue(Unlimited.INSTANCE.hasCapacityFor(Integer.MAX_VALUE));
    }

    @Test
    void expiringTermsComeBeforePermanent() {
        Expiring early = new Expiring(Instant.parse("2020-01-01T00:00:00Z"));
        Expiring late = new Expiring(Instant.parse("2030-01-01T00:00:00Z"));
        assertTrue(early.isBefore(late));
        assertFalse(late.isBefore(early));
        // Every Expiring tested here comes before Permanent, and Permanent comes before nothing,
        // not even itself.
        assertTrue(late.isBefore(Permanent.INSTANCE));
        assertFalse(Permanent.INSTANCE.isBefore(early));
        assertFalse(Permanent.INSTANCE.isBefore(Permanent.INSTANCE));
    }
}
