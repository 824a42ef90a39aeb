/*
 * One callback, to_refresh, which Mobify_Button_Name uses to hide its busy header.
 */
package org.telsalio.inte;

public interface FameInter {
	public void to_refresh();
}
