// Stand-in for android.test.AssertionFailedError, removed from the Android platform (absent from android-all 15).
package android.test;

public class AssertionFailedError extends Error {

	public AssertionFailedError() {
	}

	public AssertionFailedError(String errorMessage) {
		super(errorMessage);
	}
}
