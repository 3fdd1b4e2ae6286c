/*
 * Checks getWMIIPFormat: each octet is followed by a slash, and gets an underscore prefix only for
 * a valid four-octet address; null gives an empty string.
 */
package com.hp.mx.core.utilities.wbem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MxWMIIPTest {

	@Test
	void marksEachOctetOfAValidAddressOnly() {
		assertEquals("_10/_0/_0/_1/", MxWMIIP.getWMIIPFormat("10.0.0.1"));
		assertEquals("10/0/0/", MxWMIIP.getWMIIPFormat("10.0.0"));
		assertEquals("10/0/0/256/", MxWMIIP.getWMIIPFormat("10.0.0.256"));
		assertEquals("10/x/0/1/", MxWMIIP.getWMIIPFormat("10.x.0.1"));
		assertEquals("", MxWMIIP.getWMIIPFormat(null));
	}
}
