/*
 * Holds global cache settings as static fields, and reset restores the defaults of 819200 bytes
 * with caching off.
 */
package com.dorterix.nanopage.common;

public class Configuration
{
	public static long maxCacheSize = 800 * 1024L;
	public static boolean cacheEnabled = false;
	
	public static void reset()
	{
		maxCacheSize = 800 * 1024L;
		cacheEnabled = false;
	}
}
