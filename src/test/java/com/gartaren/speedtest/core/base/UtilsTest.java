/*
 * Robolectric unit test of Utils.validateIpv4: in-range dotted quads pass, while an out-of-range
 * part, a three-part address and IPv6 forms, including an IPv4-mapped one, fail.
 */
package com.gartaren.speedtest.core.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** HomeFragment labels the address "(IPv4)" only for a dotted quad of 0..255 parts. */
    @Test
    public void validateIpv4AcceptsDottedQuadsOnly() {
        assertTrue(Utils.validateIpv4("192.168.1.10"));
        assertTrue(Utils.validateIpv4("255.0.0.0"));
        assertFalse(Utils.validateIpv4("256.1.1.1"));
        assertFalse(Utils.validateIpv4("1.2.3"));
        assertFalse(Utils.validateIpv4("2001:db8::1"));
        assertFalse(Utils.validateIpv4("::ffff:10.0.0.1"));
    }
}
