/*
 * Contract for storing and reading string values under string keys.
 */
package com.dorterix.nanopage.common;

public interface IPropertyStore
{
	public void put(String key, String value);
	public String get(String key);
}
