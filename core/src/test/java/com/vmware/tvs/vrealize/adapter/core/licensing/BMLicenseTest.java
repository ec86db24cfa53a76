/*
 * Checks legacy license keys, made either from the command-line output of LicensingMain or by
 * BMLicense.createKey, and read back by the BMLicense constructor with a salt. runLicensingMain
 * captures what LicensingMain prints by swapping System.out, and keyOf cuts the key out of that
 * text. The tests cover fields that read back, rejected arguments, a key bound to its salt and
 * broken by any altered character, and the expiry, resource count and product checks.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class BMLicenseTest {

    /** Runs LicensingMain and returns what it printed. */
    public static String runLicensingMain(String... args) throws Exception {
        // The old stream is kept and restored in finally, so output still goes to the console
        // after main returns or throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure every printed byte reaches the buffer and decodes with the
        // same charset on return.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            LicensingMain.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    /** The key LicensingMain printed between its markers. */
    public static String keyOf(String printed) {
        // \R matches any line break, so the markers are found whatever separator was printed; if
        // the start marker is missing, index 1 throws ArrayIndexOutOfBoundsException.
        return printed.split("---Start License---\\R")[1].split("\\R---End License---")[0];
    }

    @Test
    void licensingMainKeyReadsBackWithItsFields() throws Exception {
        // The assertions below map the arguments in order to customer, license type, days until
        // expiry, product ids, accumulating, bundle type, licensed resource type and maximum
        // count.
        String printed = runLicensingMain("Example Customer", "Standard", "30", "pack.one,pack.two",
            "accumulating-license", "Bundle", "OSI", "25");
        String key = keyOf(printed);
        assertNotEquals(29, key.length());
        assertTrue(printed.contains("Customer: Example Customer"));

        // The product id string is passed as the salt, and the read succeeds, so the printed key
        // is bound to that string.
        BMLicense license = new BMLicense(key, "pack.one,pack.two");
        assertEquals("Example Customer", license.getCustomer());
        assertEquals("Standard", license.getLicenseType());
        assertEquals(25L, license.getMaxResourceCount());
        assertEquals("OSI", license.getLicensedResourceType());
        assertEquals("Bundle", license.getBundleType());
        assertTrue(license.getAccumulating());
        assertEquals(Arrays.asList("pack.one", "pack.two"), license.getProductIds());
        // Thirty days is the exact span, in milliseconds, between the generated and expiration
        // dates.
        assertEquals(TimeUnit.DAYS.toMillis(30),
            license.getExpirationDate().getTime() - license.getGeneratedDate().getTime());
        assertFalse(license.isExpired());
    }

    @Test
    void licensingMainRefusesWrongArguments() throws Exception {
        // Too few arguments make the printed text end in 1; an unknown license type ends it in 2,
        // names the rejected type, lists the valid types and prints no key.
        assertTrue(runLicensingMain("too", "few").trim().endsWith("1"));
        String printed = runLicensingMain("c", "Gold", "1", "p", "no", "b", "OSI");
        assertTrue(printed.contains("Invalid License Type: Gold"));
        assertTrue(printed.contains("Type: Standard   (100)"));
        assertTrue(printed.trim().endsWith("2"));
        assertFalse(printed.contains("---Start License---"));
    }

    @Test
    void keyIsBoundToItsSaltAndCannotBeAltered() {
        String key = BMLicense.createKey("pack", "c", "Standard", 5, 10, "salt", false, "b", "MP");
        // A wrong salt, a null salt and text that is not a key each raise BMLicenseException.
        assertThrows(BMLicenseException.class, () -> new BMLicense(key, "other salt"));
        assertThrows(BMLicenseException.class, () -> new BMLicense(key, null));
        assertThrows(BMLicenseException.class, () -> new BMLicense("not a key", "salt"));
        // Altering any character of the fields breaks the keyed hash.
        char flipped = key.charAt(3) == 'A' ? 'B' : 'A';
        String altered = key.substring(0, 3) + flipped + key.substring(4);
        assertThrows(BMLicenseException.class, () -> new BMLicense(altered, "salt"));
        // With a null salt createKey returns an empty string instead of throwing.
        assertEquals("", BMLicense.createKey("pack", "c", "Standard", 5, 10, null, false, "b", "MP"));
    }

    @Test
    void expiryCountAndProductRules() throws Exception {
        BMLicense expired = new BMLicense(
            BMLicense.createKey("pack", "c", "Unlimited", -1, -1, "s", false, "b", "MP"), "s");
        assertTrue(expired.isExpired());
        // A count of -1 takes the license type's limit.
        assertEquals(1_000_000L, expired.getMaxResourceCount());
        // validateKey passes for the product the key was made for and throws for any other.
        expired.validateKey("pack");
        assertThrows(BMLicenseException.class, () -> expired.validateKey("other.pack"));
    }
}
