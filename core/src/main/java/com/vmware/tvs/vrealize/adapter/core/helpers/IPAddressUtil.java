package com.vmware.tvs.vrealize.adapter.core.helpers;

import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6Network;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * a helper class to compute all the IP addresses in an IP range. This utility
 * supports both IPv4 and IPv6.
 *
 *
 */
public class IPAddressUtil {

    /**
     * checks if the IP string passed is the smallest IP in its subnet and that host
     * bits are all zero, if not it will give wrong results and this method will
     * return false.
     *
     * @param ipInteger
     *            integer representation of an IP address.
     *
     * @param networkBits
     *            Number of bits in the netmask (CIDR notation).
     */
    public static boolean areHostBitsZero(int ipInteger, int networkBits) {
        if (getMinIp(ipInteger, networkBits) == ipInteger) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * returns the smallest IP of all IP ranges in its subnet i.e. the IP address
     * with all subnet bits set to zero.
     *
     * @param ipInteger
     *            integer representation of an IP address.
     * @param networkBits
     *            Number of bits in the netmask (CIDR notation).
     */
    public static int getMinIp(int ipInteger, int networkBits) {
        // The shift is done in long, so networkBits of 0 (a shift of 32) gives a mask of all ones.
        int hostBits = 32 - networkBits;
        // generating host mask as in subnet mask for given CIDR
        int hostMask = (int) ((1L << hostBits) - 1);
        // flipping host mask to get network mask
        int networkMask = ~hostMask;
        // making all host bits zero to get smallest IP in range
        int minIP = ipInteger & networkMask;
        // Example: 0xC0A80105 with 24 network bits gives 0xC0A80100, that is 192.168.1.0.
        return minIP;
    }

    /**
     * Returns all the IP addresses inside an IPv4 CIDR.
     *
     * @param ipv4CIDR
     *            the IPv4 Cidr in the string format eg "1.1.1.1/24".
     *
     * @return the list of all IPv4 addresses in the IPv4 cidr.
     */
    public static ArrayList<String> getAllIPsFromIPv4CIDR(String ipv4CIDR) {

        // No validation here; a string without "/" makes the index 1 access throw, so callers
        // should check with isIpv4CIDRWellFormatted first.
        String[] splitIPv4CIDR = ipv4CIDR.split("/");
        int ipAsInteger = convertIpStringToInt(splitIPv4CIDR[0]);

        int networkBits = Integer.parseInt(splitIPv4CIDR[1]);

        int minIp = getMinIp(ipAsInteger, networkBits);
        int maxIp = getMaxIp(ipAsInteger, networkBits);

        ArrayList<String> allIPsInIPv4Range = new ArrayList<String>();

        // loop over all the IP addresses that are in the IP range.

        for (long i = minIp; i <= maxIp; i++) {
            // addresses ending in .0 or .255 are not considered
            if (!isSpecialIp((int) i)) {
                allIPsInIPv4Range.add(convertIpIntToString((int) i));
            }
        }

        return allIPsInIPv4Range;
    }

    /**
     * checks if the given IPv4 cidr is properly formatted.
     *
     *
     * @param ipString
     *            the ipv4 cidr in the String format.
     *
     * @return true if ipv4 cidr string is properly formatted false otherwise.
     */
    public static boolean isIpv4CIDRWellFormatted(String ipString) {
        boolean isWellFormatted = true;
        boolean matches = ipString.matches(
                "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\/([0-9]|[1-2][0-9]|3[0-2]))$");
        if (!matches) {
            isWellFormatted = false;
        }
        return isWellFormatted;
    }

    /**
     * checks if the given IPv4 is properly formatted.
     *
     *
     * @param ipString
     *            the ipv4 address in the String format.
     *
     * @return true if ipv4 string is properly formatted false otherwise.
     */
    public static boolean isIpv4WellFormatted(String ipString) {
        boolean matches = ipString.matches(
                "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
        return matches;
    }

    /**
     * given an IP of the form int 192.168.0.1 it's converted to an integer
     * representation of the form 0xC0A80001.
     *
     * @param ipString
     *            the IP address in String format.
     *
     * @return the integer representation of IP.
     */
    public static int convertIpStringToInt(String ipString) {
        String[] octets = ipString.split("\\.");
        int ipInteger = -1;
        ipInteger = Integer.parseInt(octets[0]) << 24;
        ipInteger += Integer.parseInt(octets[1]) << 16;
        ipInteger += Integer.parseInt(octets[2]) << 8;
        // Assumes exactly four numeric parts; fewer throw, and extra parts are silently ignored.
        ipInteger += Integer.parseInt(octets[3]);
        return ipInteger;
    }

    /**
     * returns the largest IP of all IP ranges in its subnet i.e. the IP address
     * with all subnet bits set to one.
     *
     * @param ipInteger
     *            integer representation of an IP address.
     * @param networkBits
     *            Number of bits in the netmask (CIDR notation).
     * @return the integer representation of the max IP address.
     */
    public static int getMaxIp(int ipInteger, int networkBits) {
        int hostBits = 32 - networkBits;
        int hostMask = (int) ((1L << hostBits) - 1);
        int maxIP = ipInteger | hostMask;
        return maxIP;
    }

    /**
     * checks if the IP is a special IP i.e. its last octet is 0 or 255.
     *
     * @param ipInteger
     *            integer representation of IP.
     *
     * @return true if the last octet of the IP is 0 or 255.
     */
    public static boolean isSpecialIp(int ipInteger) {
        int lastOctet = ipInteger & 255;
        if (lastOctet == 0 || lastOctet == 255) {
            return true;
        }
        return false;
    }

    /**
     * takes IP address in the integer form for example 0xC0A80001 and converts it
     * to a string form.
     *
     * @param ipInteger
     *            the int representation of IP address.
     * @return convert the ip integer to an IPv4 String.
     */
    public static String convertIpIntToString(int ipInteger) {
        String IPAddress = "";
        int octets[] = new int[4];
        octets[0] = ipInteger & 255;
        // Masking with 255 after the shift drops sign extension from negative ints.
        octets[1] = (ipInteger >> 8) & 255;
        octets[2] = (ipInteger >> 16) & 255;
        octets[3] = (ipInteger >> 24) & 255;

        IPAddress = octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0];
        return IPAddress;
    }

    /**
     * the ipv6CIDR in string format, should be of the form "11:22:33:44::/64".
     *
     * @param ipv6CIDR
     *            the IPv6 Cidr in the string form.
     * @return the list of all IPv6 addresses in the IPv6 cidr.
     */
    public static ArrayList<String> getAllIPsFromIPv6CIDR(String ipv6CIDR) {

        // Every address is materialised in memory; a /64 holds 2^64 addresses, so only very small
        // networks are practical here.
        IPv6Network iPv6Network = IPv6Network.fromString(ipv6CIDR);
        Iterator<IPv6Address> ipv6AddressIterator = iPv6Network.iterator();

        ArrayList<String> allIPsInIPv6Range = new ArrayList<String>();

        while (ipv6AddressIterator.hasNext()) {
            IPv6Address nextIPv6Address = ipv6AddressIterator.next();
            allIPsInIPv6Range.add(nextIPv6Address.toString());
        }
        return allIPsInIPv6Range;
    }

    /**
     * checks if the ipv6 cidr string format is well formatted i.e. of the form
     * "fe80::/64".
     *
     * @param ipString
     *            the IPv6 Cidr in the String form.
     * @return true if the cidr string is well formatted false otherwise.
     */
    public static boolean isIpv6CIDRWellFormatted(String ipString) {

        try {
            IPv6Network.fromString(ipString);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * checks if the ipv6 string format is well formatted i.e. of the form
     * "2001:db8::1".
     *
     * @param ipString
     *            the IPv6 String.
     * @return true if the string form is well formatted IPv6 false otherwise.
     */
    public static boolean isIpv6WellFormatted(String ipString) {

        try {
            // Parses as an address, as isIpv4WellFormatted does; networks are checked by
            // isIpv6CIDRWellFormatted.
            IPv6Address.fromString(ipString);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * takes ipv6 string address and formats it i.e. removes leading zeros and
     * unifies the format if IP is not a well formatted IPv6 string it returns an
     * empty string.
     *
     * @param ipString
     *            the IPv6 address as a String.
     * @return the formatted ip address i.e. where leading zeros are removed and
     *         format is unified.
     */
    public static String formatIp6Address(String ipString) {

        try {
            return IPv6Address.fromString(ipString).toString();
        } catch (IllegalArgumentException e) {
            // Callers must treat the empty string as the invalid-input result.
            return "";
        }
    }

}
