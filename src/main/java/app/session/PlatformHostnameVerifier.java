/*
 * Delegates every hostname check to the HttpsURLConnection default verifier.
 */
package app.session;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// checks the hostname with the platform's default verifier
public class PlatformHostnameVerifier implements HostnameVerifier
{
	/**
	 * Captured once when the class loads, so later changes to the default verifier are not seen.
	 */
	private static final HostnameVerifier defaultVerifier_=HttpsURLConnection.getDefaultHostnameVerifier();

	public PlatformHostnameVerifier()
	{
		super();
	}

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return defaultVerifier_.verify(hostname, session);
	}
}
