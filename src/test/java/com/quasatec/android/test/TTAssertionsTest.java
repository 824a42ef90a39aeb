/*
 * Checks the failure messages: a comparison failure brackets the part between the common prefix
 * abc and suffix ef, and an assertion failure keeps its text.
 */
package com.quasatec.android.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTAssertionsTest {

	@Test
	public void failureMessages() {
		assertEquals("name expected:<abc[d]ef> but was:<abc[x]ef>",
				new TTComparisonFailure("name", "abcdef", "abcxef").getMessage());
		assertEquals("lost", new TTAssertionFailedError("lost").getMessage());
	}
}
