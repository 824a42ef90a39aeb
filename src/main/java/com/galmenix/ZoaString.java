/*
 * Builds a string of flags with one position per condition index. a(cnt, flag) pads with '2' up to
 * position cnt before appending, so a(0,"1") then a(2,"0") gives "1"+"2"+"0" = "120", and cnt 0
 * starts the string over.
 */
package com.galmenix;

public class ZoaString {

	String str = "";

	@Deprecated
	public ZoaString addCond(int cnt, int flag) {
		if (cnt == 0) {
			str = String.valueOf(flag);
		} else {
			int curCnt = str.length();
			// pad missing positions with '2'
			if (curCnt < cnt) {
				String addStr = "";
				for (int i = curCnt; i < cnt; i++)
					addStr = addStr.concat("2");
				str = str.concat(addStr);
			}
			str = str.concat(String.valueOf(flag));
		}
		return null;
	}

	public final ZoaString a(int cnt, String flag) {
		if (cnt == 0) {
			str = flag;
		} else {
			int curCnt = str.length();
			// pad missing positions with '2'
			if (curCnt < cnt) {
				String addStr = "";
				for (int i = curCnt; i < cnt; i++)
					addStr = addStr.concat("2");
				str = str.concat(addStr);
			}
			str = str.concat(flag);
		}
		
		return null;
	}

	@Override
	public final String toString() {
		// An empty result is replaced by "2", and that value is also stored back into str.
		if (str.equals(""))
			str = "2";
		return str;
	}
}
