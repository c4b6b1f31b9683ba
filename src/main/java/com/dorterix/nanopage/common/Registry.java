/*
 * A static map wrapped by synchronizedMap, so a single put, get or remove is atomic across
 * threads. A check-then-put still needs its own locking. get gives null both for a missing key and
 * for one stored as null.
 */
package com.dorterix.nanopage.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide objects shared by the engine, by name. Null values are allowed.
 */
public class Registry
{
	private static final Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());

	public static void put(String key, Object value)
	{
		objects.put(key, value);
	}

	public static Object get(String key)
	{
		return objects.get(key);
	}

	public static void remove(String key)
	{
		objects.remove(key);
	}
}
