/*
 * An immutable pair set in the constructor. The CSS text is held exactly as given, with no
 * parsing.
 */
package com.dorterix.nanopage.engine;

/**
 * A skin from getskin: its name and its CSS text.
 */
public class Skin {
	private String name;
	private String content;

	public Skin(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
