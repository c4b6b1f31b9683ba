/*
 * Thin static wrappers over java.util.logging, where v, d, w and e log at FINE, INFO, WARNING and
 * SEVERE.
 */
package com.dorterix.nanopage.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	public static Logger getLogger(String tag)
	{
		// Each call sets the named logger to OFF before returning it, so every message sent
		// through these helpers is discarded.
		Logger logger = Logger.getLogger(tag);
		logger.setLevel(Level.OFF);
		return logger;
	}
	
	public static void v(String tag, String msg)
	{
		getLogger(tag).log(Level.FINE, msg);
	}
	
	public static void d(String tag, String msg)
	{
		getLogger(tag).log(Level.INFO, msg);
	}
	
	public static void w(String tag, String msg)
	{
		getLogger(tag).log(Level.WARNING, msg);
	}
	
	public static void e(String tag, String msg)
	{
		getLogger(tag).log(Level.SEVERE, msg);
	}
}
