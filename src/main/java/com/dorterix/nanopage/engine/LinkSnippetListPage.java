/*
 * Keeps a headline page's link snippets in an in-memory list that starts empty; addSnippet stamps
 * each snippet with the page's site name. The ranged and single lookups start thumbnail downloads
 * when the registry's DataFetchProfile asks for link snippet thumbnails.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Registry;

import java.util.ArrayList;
import java.util.List;

public class LinkSnippetListPage extends HtmlResource implements ISnippetListable<LinkSnippet> {

	protected ArrayList<LinkSnippet> snippets = null;
	
	public LinkSnippetListPage(String url, long expires, String version, String title, String content) {
		super(url, expires, version, title, content);
		
		snippets = new ArrayList<LinkSnippet>();
	}

	@Override
	public List<LinkSnippet> getSnippets(int offset, int count)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		// A view over snippets, not a copy: if offset+count runs past the size, an
		// IndexOutOfBoundsException is thrown before any download starts.
		List<LinkSnippet> ret = snippets.subList(offset, offset+count);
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
	public LinkSnippet getSnippet(int position) throws IndexOutOfBoundsException {
		LinkSnippet snippet = snippets.get(position);
		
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
	public List<LinkSnippet> getSnippets() {
		return snippets;
	}
	
	public void addSnippet(LinkSnippet snippet) {
		// siteName is read at add time, so snippets added before setSiteName keep the earlier
		// value.
		snippet.setSiteName(siteName);
		snippets.add(snippet);
	}
}
