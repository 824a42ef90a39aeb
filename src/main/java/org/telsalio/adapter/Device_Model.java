/*
 * Plain holder for one device's IEEE string, display name and integer id; the Dieee accessors read
 * and write the device_ieee field.
 */
package org.telsalio.adapter;

public class Device_Model {
	String device_ieee, dname;
	int did;

	public Device_Model(String dieee, String dname,int did) {
		device_ieee = dieee;
		this.dname = dname;
		this.did = did;
	}

	public String getDieee() {
		return device_ieee;
	}

	public void setDieee(String title) {
		device_ieee = title;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String text) {
		dname = text;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

}
