package org.telsalio.debug;

/*
 * this is to print message 
 */
public class FameDebug { 
	/**
	 * Prints to standard output with no tag or level.
	 */
	public static void ptlog(String text){
		System.out.println(text);
	}
}
