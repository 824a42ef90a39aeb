/*
 * Subclass of android.test.AssertionFailedError whose two constructors pass their arguments
 * unchanged to the parent.
 */
package com.quasatec.android.test;

import android.test.AssertionFailedError;

@Deprecated
public class TTAssertionFailedError extends AssertionFailedError{
	public TTAssertionFailedError(){
		super();
	}
	public TTAssertionFailedError(String errorMessage){
		super(errorMessage);
	}
}
