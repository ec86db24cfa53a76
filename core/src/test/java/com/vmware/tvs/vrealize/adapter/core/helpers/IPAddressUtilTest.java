package com.vmware.tvs.vrealize.adapter.core.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IPAddressUtilTest {

    @Test
    void expandsAnIpv4Cidr() {
        assertTrue(IPAddressUtil.isIpv4CIDRWellFormatted("192.168.1.77/24"));
        // A /24 has 256 addresses; dropping the .0 and .255 ones leaves 254. The host part .77
        // does not matter: the list starts at .1 (index 0) and ends at .254 (index 253).
        List<String> ips = IPAddressUtil.getAllIPsFromIPv4CIDR("192.168.1.77/24");
        assertEquals(254, ips.size());
        assertEquals("192.168.1.1", ips.get(0));
        assertEquals("192.168.1.254", ips.get(253));
    }

    @Test
    void ipv4CidrEdges() {
        // A /32 gives just the address itself.
        assertEquals(List.of("10.1.2.3"), IPAddressUtil.getAllIPsFromIPv4CIDR("10.1.2.3/32"));
        // Addresses ending in .0 or .255 are left out, even as the only one.
        assertEquals(List.of(), IPAddressUtil.getAllIPsFromIPv4CIDR("10.1.2.255/32"));
        // The top of the signed int range and addresses above it (negative ints).
        assertEquals("127.255.255.254", IPAddressUtil.getAllIPsFromIPv4CIDR("127.255.255.0/24").get(253));
        assertEquals("255.255.255.254", IPAddressUtil.getAllIPsFromIPv4CIDR("255.255.255.0/24").get(253));

        // A prefix above 32, an octet above 255 and an address with no prefix are all rejected.
        assertFalse(IPAddressUtil.isIpv4CIDRWellFormatted("10.1.2.3/33"));
        assertFalse(IPAddressUtil.isIpv4CIDRWellFormatted("256.1.2.3/24"));
        assertFalse(IPAddressUtil.isIpv4CIDRWellFormatted("10.1.2.3"));
        assertTrue(IPAddressUtil.isIpv4WellFormatted("10.1.2.3"));
    }

    @Test
    void ipv6RangeEdges() {
        // A /128 gives the one address in its compressed form.
        assertEquals(List.of("fe80::"), IPAddressUtil.getAllIPsFromIPv6CIDR("fe80::/128"));
        // Host bits are cleared, and no address is left out.
        assertEquals(List.of("fe80::4", "fe80::5", "fe80::6", "fe80::7"), IPAddressUtil.getAllIPsFromIPv6CIDR("fe80::5/126"));

        // The IPv6 check has the same rules: a prefix is required and may be at most 128.
        assertFalse(IPAddressUtil.isIpv6CIDRWellFormatted("fe80::1"));
        assertFalse(IPAddressUtil.isIpv6CIDRWellFormatted("fe80::/129"));
        // The address check takes a plain address, as the IPv4 one does, and no network.
        assertTrue(IPAddressUtil.isIpv6WellFormatted("2001:db8::1"));
        assertFalse(IPAddressUtil.isIpv6WellFormatted("fe80::/64"));
        // Output is lowercase, with zero groups compressed and leading zeros dropped. Input that
        // is not IPv6 gives an empty string, not an exception.
        assertEquals("fe80::1", IPAddressUtil.formatIp6Address("FE80:0000::0001"));
        assertEquals("", IPAddressUtil.formatIp6Address("10.1.2.3"));
    }
}
