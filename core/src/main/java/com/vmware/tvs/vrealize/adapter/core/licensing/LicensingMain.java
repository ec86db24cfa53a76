/*
 * Builds a license key from seven or eight positional command-line arguments and prints it with
 * its decoded fields. It first checks the argument count and whether the license type is one of
 * BMLicense.licenseTypes. On a failed check it prints usage, then a numeric marker or the list of
 * valid types. A passing input goes to BMLicense.createKey, salted with the product ids. The key
 * is then read back through the BMLicense constructor with that same salt, so the printed fields
 * come from the decoded key rather than from the raw arguments.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing;

public class LicensingMain {

    public static void usage() {
        usage("");
    }

    public static void usage(String errorMessages) {
        System.out.println("Usage: BMLicenseTool.jar <customer-name> <license-type> <days> <product-type> <accumulating-license> "+
            "<bundle-type> <licensed-resource-type> [<license-count>]");
        // An empty message leaves only a trailing blank line after the usage text.
        System.out.print("\n" + errorMessages);
    }

    /**
     * Cmd line tool for creating license keys.  Prints 
     * error messages when an invalid parameters are entered.
     */
    public static void main(String[] args) throws BMLicenseException {
        System.out.println("Aria Operations Management Pack License Generator (c) 2020 Example Corp.");

        // Argument Validation
        if (args.length != 7 && args.length != 8) {
            usage();
            // The digit marks the failure: 1 for a wrong argument count, 2 for an invalid license
            // type.
            System.out.println("1");
            return;
        }
        String customerName = args[0];
        String licenseType = args[1];
        // A non-numeric days or count value throws NumberFormatException out of main before any
        // usage is printed.
        Integer days = Integer.parseInt(args[2]);
        String productIDs = args[3];
        // Only the exact, case-sensitive text accumulating-license gives true; for example,
        // Accumulating gives false.
        boolean accumulating = args[4].equals("accumulating-license");
        String bundleType = args[5];
        String licensedResource = args[6];

        // count argument IS optional.  Defaults to -1 when not given.
        Integer licenseCount = -1;
        if (args.length == 8) {
            licenseCount = Integer.parseInt(args[7]);
        }
        
        String errorMessages = "";
        // Only the license type is validated; the product, bundle and resource arguments pass
        // through unchecked.
        if (!BMLicense.licenseTypes.contains(licenseType)) {
            errorMessages += "Invalid License Type: " + licenseType + "\n";
            errorMessages += "Valid License Types are: " + "\n";
            for (String type : BMLicense.licenseTypes) {
                // Each valid type is listed with its limit from BMLicense.licenseLimits.
                errorMessages += "Type: " + type + "   (" + BMLicense.licenseLimits.get(type)  + ")" + "\n";
            }
            errorMessages += "\n";
        }

        if (!errorMessages.isEmpty()) {
            usage(errorMessages);
            System.out.println("2");
            return;
        }

        // create license key and verify it
        String salt = productIDs;
        // The product ids also serve as the salt, and the constructor below must get that same
        // salt to decode the key.
        String licenseKey = BMLicense.createKey(
            productIDs, customerName, licenseType, licenseCount, days, salt, accumulating,
            bundleType, licensedResource);
        if (licenseKey.isEmpty()) {
            usage();
            System.out.println("Result of BMLicense.createKey() was empty!  Exiting.");
            return;
        }
        
        BMLicense license = null;
        try {
            license = new BMLicense(licenseKey, salt);
        } catch (BMLicenseException e) {
            System.out.println("Failed to generate license.");
        }

        System.out.println("");
        System.out.println("Customer: " + license.getCustomer());
        System.out.println("Bundle Type: " + license.getBundleType());
        System.out.println("Generated: " + license.getGeneratedDate());
        System.out.println("Type: " + license.getLicenseType());
        System.out.println("Expiration: " + license.getExpirationDate());
        System.out.println("Licensed Resources: " + license.getMaxResourceCount());
        System.out.println("Licensed Resources Type: " + license.getLicensedResourceType());
        System.out.println("Accumulating License: " + license.getAccumulating());
        System.out.println("Product Ids: " + license.getProductIds());
        // The markers set the key apart so it can be copied exactly.
        System.out.println("---Start License---");
        System.out.println(licenseKey);
        System.out.println("---End License---");
    }
}
