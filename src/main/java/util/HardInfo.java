/*
 * Builds a dash-separated MAC address string from the first network interface that qualifies.
 */
package util;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class HardInfo
{
	/** 第一个启用的、非回环的、有硬件地址的网卡的地址，如 00-1A-2B-3C-4D-5E；没有则为 "" */
	public static String getMACAddress()
	{
		try
		{
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while(nis.hasMoreElements())
			{
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.getHardwareAddress();
				// Interfaces are taken in the order the system lists them, so that order decides
				// which card is reported.
				if(!ni.isUp() || ni.isLoopback() || mac==null || mac.length==0)
					continue;
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<mac.length;i++)
					sb.append(i>0?"-":"").append(String.format("%02X",mac[i]));
				return(sb.toString());
			}
		}
		catch(Exception ex)
		{
			// Any error while reading the interfaces is logged, and the method falls through to
			// return "".
			FF.log(ex);
		}
		return("");
	}
}
