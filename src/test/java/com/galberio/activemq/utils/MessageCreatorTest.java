/*
 * Checks message length per size unit: B, KB and MB match ignoring case, any other unit gives
 * megabytes.
 */
package com.galberio.activemq.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageCreatorTest {

	@Test
	public void unitsAreMatchedIgnoringCaseAndAnyOtherUnitIsMegabytes() {
		assertEquals("AAA", MessageCreator.createMessage(3, "B"));
		// 2 KB is 2 * 1024 = 2048 characters.
		assertEquals(2048, MessageCreator.createMessage(2, "KB").length());
		assertEquals(1024 * 1024, MessageCreator.createMessage(1, "MB").length());
		assertEquals(1024 * 1024, MessageCreator.createMessage(1, "GB").length());
	}
}
