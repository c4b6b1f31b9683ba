/*
 * An immutable pair set once in the constructor. Its simple name clashes with java.util.Locale, so
 * a file using both must qualify one of them.
 */
package com.dorterix.nanopage.engine;

/**
 * A language the server offers: code is its hl value (e.g. "zh-CN"), name the label shown.
 */
public class Locale {
	private String code;
	private String name;

	public Locale(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
