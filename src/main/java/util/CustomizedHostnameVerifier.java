/*
 * A HostnameVerifier whose verify returns true without looking at the host name or the TLS
 * session.
 */
package util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CustomizedHostnameVerifier implements HostnameVerifier
{//接受所有主机名
	public boolean verify(String hostname,SSLSession session)
	{
		return(true);
	}
}
