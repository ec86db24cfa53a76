/*
 * Builds LicenseData from DLF LicenseAttributes through generateLicenseData and checks how each
 * edition maps to a suite or module type, what it is licensed by, its capacity and its term. The
 * last test checks the LicenseUtilizationManager registry, which hands out one manager per
 * solution name and holds state until Companion.clear is called.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.LicenseAttributes;
import java.time.Instant;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class LicenseDataTest {

    /**
     * The helper passes a multiplier of 2 for every license, and a null expiration gives a
     * permanent term.
     */
    private static LicenseData data(String edition, long count, Calendar expiration) throws DLFException {
        return LicenseDataKtKt.generateLicenseData(
            new LicenseAttributes("desc=" + edition, "2.0", edition, count, expiration), 2);
    }

    @Test
    void editionsRouteToTheirLicenseKinds() throws Exception {
        // The casts to Suite or Module throw ClassCastException if an edition maps to the wrong
        // kind, so each cast is part of the check.
        LicenseData osi = data(DlfId.ENTERPRISE_OSI_V2.getEdition(), 10, null);
        assertEquals(SuiteType.ENTERPRISE, ((Suite) osi).getSuiteType());
        assertEquals(LicensedBy.OSI, osi.getLicensedBy());
        // The multiplier scales the count; a count of 0 is Unlimited.
        assertEquals(20, ((Limited) osi.getCapacity()).getCapacity());
        assertSame(Unlimited.INSTANCE, data(DlfId.ENTERPRISE_OSI_V2.getEdition(), 0, null).getCapacity());
        assertSame(Permanent.INSTANCE, osi.getTerm());

        LicenseData cpu = data(DlfId.MANAGER_OF_MANAGERS_CPU_V2.getEdition(), 1, null);
        assertEquals(SuiteType.MANAGER_OF_MANAGERS, ((Suite) cpu).getSuiteType());
        assertEquals(LicensedBy.CPU, cpu.getLicensedBy());
        assertEquals(LicensedBy.MP, data(DlfId.SINGLE_MANAGEMENT_PACK_V2.getEdition(), 1, null).getLicensedBy());
        LicenseData module = data(DlfId.DATABASE_V2.getEdition(), 1, null);
        assertEquals(ModuleType.DATABASE, ((Module) module).getModuleType());
        assertEquals(LicensedBy.MODULE, module.getLicensedBy());

        // An unknown edition raises DLFException instead of falling back to some default.
        assertThrows(DLFException.class, () -> data("vtv.somethingElse.osi", 1, null));
        // An advanced suite must end in osi or cpu to say what it counts.
        assertThrows(DLFException.class, () -> data("vtv.suiteAdvanced.endpoint", 1, null));
    }

    @Test
    void expirationDateMakesAnExpiringTerm() throws Exception {
        // Calendar.getInstance starts from now, so moving back one day gives an expiration already
        // passed.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        LicenseData expired = data(DlfId.ADVANCED_OSI_V2.getEdition(), 1, past);
        // Expiring terms compare by their instant, so the term must carry exactly the expiration
        // time given.
        assertEquals(new Expiring(past.getTime().toInstant()), expired.getTerm());
        assertTrue(expired.isExpired());
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(data(DlfId.ADVANCED_OSI_V2.getEdition(), 1, future).isExpired());
    }

    @Test
    void utilizationManagerTracksAvailabilityAndExpiry() {
        // Clearing the static registry before and after keeps state from other tests out of this
        // one.
        LicenseUtilizationManager.Companion.clear();
        LicenseUtilizationManager manager = LicenseUtilizationManager.forSolution("solution");
        // forSolution returns the same manager for the same name.
        assertSame(manager, LicenseUtilizationManager.forSolution("solution"));
        // A new manager has no licenses available and no passed expiration date.
        assertFalse(manager.hasAvailableLicenses(null));
        assertFalse(manager.hasExpirationDatePassed());

        manager.setAvailableCpuLicenses(new Limited(1));
        assertTrue(manager.hasAvailableCpuLicenses());
        assertTrue(manager.hasAvailableLicenses(null));
        // Licenses set for one solution do not reach a manager for another name.
        assertFalse(LicenseUtilizationManager.forSolution("other").hasAvailableLicenses(null));

        // An expiration one second in the past already counts as passed.
        manager.setNextMajorExpirationDate(new Expiring(Instant.now().minusSeconds(1)));
        assertTrue(manager.hasExpirationDatePassed());
        manager.setNextMajorExpirationDate(Permanent.INSTANCE);
        assertFalse(manager.hasExpirationDatePassed());
        LicenseUtilizationManager.Companion.clear();
        // After clear, the same name yields a manager that starts empty.
        assertFalse(LicenseUtilizationManager.forSolution("solution").hasAvailableLicenses(null));
    }
}
