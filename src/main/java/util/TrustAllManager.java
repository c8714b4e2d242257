/*
 * An X509TrustManager whose two check methods return without throwing for any chain and auth type,
 * and whose list of accepted issuers is empty.
 */
package util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager
{//信任所有证书
	public void checkClientTrusted(X509Certificate[] chain,String authType)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain,String authType)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return(new X509Certificate[0]);
	}
}
