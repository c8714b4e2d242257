/*
 * Thin wrappers over commons-codec Base32: encode returns the padded text as chars, and decode
 * turns such text back into bytes.
 */
package util;

import org.apache.commons.codec.binary.Base32;

public class Base32Coder
{
	public static char[] encode(byte[] b)
	{
		return(new Base32().encodeAsString(b).toCharArray());
	}

	public static byte[] decode(String s)
	{
		return(new Base32().decode(s));
	}
}
