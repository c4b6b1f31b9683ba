/*
 * Read access to an ordered list of snippets of type T, as a whole, by offset and count, or by
 * index.
 */
package com.dorterix.nanopage.engine;

import java.util.List;

public interface ISnippetListable<T extends Snippet> {
	public List<T> getSnippets();
	public List<T> getSnippets(int offset, int count) throws IndexOutOfBoundsException, IllegalArgumentException;
	public T getSnippet(int index) throws IndexOutOfBoundsException;
	public int getSnippetCount();
}
