/*
 * Encodes with the standard alphabet and no line breaks, and decodes with the MIME decoder, which
 * also accepts line-wrapped input.
 */
package util;

import java.util.Base64;

public class Base64Coder
{
	public static char[] encode(byte[] b)
	{
		return(Base64.getEncoder().encodeToString(b).toCharArray());
	}

	public static byte[] decode(char[] cs)
	{//容许换行等空白
		return(Base64.getMimeDecoder().decode(new String(cs)));
	}
}
