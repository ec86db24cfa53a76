package com.vmware.tvs.vrealize.adapter.core.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LicenseCapacityTest {

    @Test
    void capacitiesAddUpAndUnlimitedAbsorbs() {
        LicenseCapacity sum = new Limited(10).plus(new Limited(20));
        assertEquals(30, ((Limited) sum).getCapacity());
        assertSame(Unlimited.INSTANCE, new Limited(10).plus(Unlimited.INSTANCE));
        assertSame(Unlimited.INSTANCE, Unlimited.INSTANCE.plus(new Limited(10)));
        // A capacity too large for an Int becomes Unlimited rather than overflowing.
        assertSame(Unlimited.INSTANCE, LicenseCapacityKtKt.limitedLicenseFactory(Integer.MAX_VALUE + 1L, 1));
        assertSame(Unlimited.INSTANCE, new Limited(Integer.MAX_VALUE).plus(new Limited(1)));
    }
}
