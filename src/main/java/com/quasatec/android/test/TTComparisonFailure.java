/*
 * Subclass of android.test.ComparisonFailure; the constructor and the getMessage override only
 * delegate to the parent, so messages are unchanged.
 */
package com.quasatec.android.test;

import android.test.ComparisonFailure;

public class TTComparisonFailure extends ComparisonFailure {

	public TTComparisonFailure(String message, String expected, String actual) {
		super(message, expected, actual);
	}
	@Override
	public String getMessage(){
		return super.getMessage();
	}

}
