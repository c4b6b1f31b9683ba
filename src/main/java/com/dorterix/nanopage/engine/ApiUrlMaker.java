/*
 * Contract for building the authorization header and the server URLs for a page, for an offline
 * file of a site's headlines and for an action request; the URL methods may fail with
 * NoServerAvailableException, EngineNotInitedException or IOException.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;

import java.io.IOException;

import org.apache.http.Header;

interface ApiUrlMaker
{
	public Header makeAuthHeader();
	public String makePageUrl(String originalUrl) throws NoServerAvailableException, EngineNotInitedException, IOException;
	public String makeOfflineFileUrl(String siteId, int headlineCount, boolean withImage) throws NoServerAvailableException, EngineNotInitedException, IOException;
	public String makeActionRequestUrl(String actionArgs) throws NoServerAvailableException, EngineNotInitedException, IOException;
}
