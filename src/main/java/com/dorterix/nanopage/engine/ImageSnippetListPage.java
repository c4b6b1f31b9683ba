/*
 * Keeps an image page's parsed snippets in an in-memory list that starts empty and grows through
 * addSnippet. It hands them out one at a time, by range, or all at once. The ranged and single
 * lookups check the registry's DataFetchProfile, and when that profile asks for link snippet
 * thumbnails they start a thumbnail download for each snippet returned.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Registry;

import java.util.ArrayList;
import java.util.List;

public class ImageSnippetListPage extends HtmlResource implements ISnippetListable<ImageSnippet> {

	protected ArrayList<ImageSnippet> snippets = null;
	
	public ImageSnippetListPage(String url, long expires, String version, String title, String content) {
		super(url, expires, version, title, content);
		
		snippets = new ArrayList<ImageSnippet>();
	}

	@Override
	public List<ImageSnippet> getSnippets(int offset, int count)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// subList is a view over snippets, not a copy: offset 2 with count 3 yields elements 2 to
		// 4. A range past the end throws IndexOutOfBoundsException before any download starts.
		List<ImageSnippet> ret = snippets.subList(offset, offset + count);
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		if (profile != null) {
			if (profile.isDownloadLinkSnippetThumbnail()) {
				for (Snippet snippet : ret) {
					snippet.downloadThumbnail(null, false);
				}
				
				return ret;
			}
		}
		
		return ret;
	}

	@Override
	public ImageSnippet getSnippet(int position) throws IndexOutOfBoundsException {
		ImageSnippet snippet = snippets.get(position);
		
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		if (profile != null) {
			if (profile.isDownloadLinkSnippetThumbnail()) {
				snippet.downloadThumbnail(null, false);
			}
		}
		
		return snippet;
	}

	@Override
	public int getSnippetCount() {
		return snippets.size();
	}

	@Override
	public List<ImageSnippet> getSnippets() {
		// Returns the backing list itself, so any change a caller makes to it changes this page's
		// snippets.
		return snippets;
	}

	public void addSnippet(ImageSnippet snippet) {
		snippets.add(snippet);
	}
	
}
