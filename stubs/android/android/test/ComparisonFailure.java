// Stand-in for android.test.ComparisonFailure, removed from the Android platform (absent from android-all 15).
package android.test;

public class ComparisonFailure extends AssertionFailedError {
	private junit.framework.ComparisonFailure mComparison;

	public ComparisonFailure(String message, String expected, String actual) {
		mComparison = new junit.framework.ComparisonFailure(message, expected, actual);
	}

	@Override
	public String getMessage() {
		return mComparison.getMessage();
	}
}
