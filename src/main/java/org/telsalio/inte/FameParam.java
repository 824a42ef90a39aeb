/*
 * Shared constants: a cloud interface endpoint, a local image storage directory, and a merchant
 * resource base address. It also holds the merchant folder, config file, two icon file names and
 * two stored-file names.
 */
package org.telsalio.inte;

public abstract interface FameParam {
	public static final String ACTIONURL = "https://www.vendor-cloud.example/cloud/user_intf.php";
	public static final String USERSTOREPATH = "/sdcard/org.telsalio/image/";
	public static final String MERCHENTURL = "http://www.vendor-cloud.example/update_json/vendor/Zigbee/TradeMark/";
	public static final String MERCHENTFOLD="Merchant";
	public static final String MERCHENTFILE="merchentconfig.json";
	public static final String MERCHENTICON1="icon1.png";
	public static final String MERCHENTICON2="icon2.png";
	public static final String USERSTORENAME1="merchent1";
	public static final String USERSTORENAME2="merchent2";
}
