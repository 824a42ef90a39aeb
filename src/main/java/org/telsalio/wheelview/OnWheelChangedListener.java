package org.telsalio.wheelview;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
	/**
	 * @param wheel the wheel that changed
	 * @param oldValue the index it showed before
	 * @param newValue the index it shows now
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
