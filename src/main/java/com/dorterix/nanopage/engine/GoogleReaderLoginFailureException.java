/*
 * An IOException that getRSS throws when the subscription request returns 403.
 */
package com.dorterix.nanopage.engine;

import java.io.IOException;

public class GoogleReaderLoginFailureException extends IOException
{

}
