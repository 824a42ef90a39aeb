/*
 * Application subclass that keeps one int flag and one address string in memory through plain
 * getters and setters, with no checks.
 */
package org.telsalio.model;

import android.app.Application;

public class LocalDate extends Application {
	private int localFlag;
	private String localAdress;

	public int getLocalFlag() {
		return localFlag;
	}

	public void setLocalFlag(int localFlag) {
		this.localFlag = localFlag;
	}

	public String getLocalAdress() {
		return localAdress;
	}

	public void setLocalAdress(String localAdress) {
		this.localAdress = localAdress;
	}

}
