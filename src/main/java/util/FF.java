/*
 * Static helpers shared by the program: an HTTP POST that returns the reply as text or Base64,
 * regex replacement, UTF-8 file reading and writing, directory creation and recursive deletion, an
 * MD5 hex digest, and DES encryption carried as Base32 text. Most file helpers report failure
 * through a return value or a log line instead of throwing, so callers must check results. The
 * encrypt and decrypt pairs share defaultEncryptKey and the same key-padding rule, so text only
 * round-trips when both sides use the same key.
 */
package util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.regexp.RE;

public class FF
{
	/**
	 * Key used by the one-argument encryptString and decryptString; like any key passed in, it is
	 * padded with '0' up to 8 characters before use.
	 */
	public static String defaultEncryptKey = "PLACEHOLDER_KEY";

	/** needBase64Encode 为 false 时，返回的数据按 encoding 转换成字符串；
	为 true 时，返回的是数据的 base64 编码
	*/
	public static String postStringToURL(String surl,String params,String encoding,boolean needBase64Encode) throws Exception
	{
		// Sends params as the whole request body in the given encoding and buffers the full reply
		// in memory; on any failure the URL is logged and the same exception is rethrown.
		try
		{
			URL url = new URL(surl);
			HttpURLConnection http = (HttpURLConnection)url.openConnection();

			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type","application/text");
			http.setDoOutput(true);
			http.setDoInput(true);

			// These are JVM-wide system properties, so they reach other network code in the
			// process that reads them, not only this connection.
			System.setProperty("sun.net.client.defaultConnectTimeout","5000");
			System.setProperty("sun.net.client.defaultReadTimeout","5000");

			http.connect();
			OutputStream os = http.getOutputStream();
			os.write(params.getBytes(encoding));
			os.flush();
			os.close();
			
			InputStream is = http.getInputStream();//获取数据
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The loop stops at end of stream, where read returns -1; a read into a non-empty
			// buffer blocks instead of returning 0.
			while((n = is.read(buf)) > 0)
				bout.write(buf,0,n);
			byte[] b = bout.toByteArray();
			http.disconnect();
			if(!needBase64Encode)
			{
				String t = new String(b,encoding);
				return(t);
			}
			else
			{
				String t = new String(Base64Coder.encode(b));
				return(t);
			}
		}
		catch(Exception ex)
		{
			log(surl);
			throw(ex);
		}
	}

	/**
	 * Both calls replace process-wide defaults for HttpsURLConnection, so every later HTTPS
	 * connection that uses the defaults is affected, not one connection.
	 */
	public static void trustAllHttpsCertificates() throws Exception 
	{//信任所有证书
		TrustManager[] trustAllCerts = {new TrustAllManager()};
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null,trustAllCerts,null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new CustomizedHostnameVerifier());
	}

	/**
	 * Replaces every match of the regular expression with literal text and rescans from just past
	 * the inserted text, so inserted text is not matched again. An empty match adds 1 to the
	 * restart position to keep the loop moving. Example: "aXbX", "X", "--" gives "a--bX" with i=3,
	 * then "a--b--" with i=6, and the loop ends.
	 */
	public static String replaceAll(String source,String what,String to)
	{
		RE re = new RE(what);
		int i = 0;
		while(re.match(source,i))
		{
			int start = re.getParenStart(0);
			i = start+to.length()+(re.getParenEnd(0)==start ? 1 : 0);
			source = source.substring(0,start)+to+source.substring(re.getParenEnd(0));
		}
		return(source);
	}

	public static String ReadFile(String fileName)
	{
		// Reads the file as UTF-8.
		return(ReadFile(fileName,null));
	}

	public static String ReadFile(String fileName,String charsetName)
	{
		// Returns "" for a missing file and also when reading fails partway, because the buffer is
		// cleared, so callers cannot tell either case from an empty file.
		if(FF.fileExists(fileName)==false)
			return("");

		StringBuffer sb = new StringBuffer(1024);
		BufferedReader in = null;
		if(charsetName==null)
			charsetName = "UTF-8";
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),charsetName));
			String line;
			boolean firstLine = true;
			// Lines are rejoined with CRLF and no trailing terminator, so a file holding "a\nb\n"
			// yields "a\r\nb".
			while((line = in.readLine()) != null)
			{
				if(!firstLine)
				{
					sb.append("\r\n");
				}
				sb.append(line);
				firstLine = false;
			}
			// The finally block closes the reader again; a second close on a closed BufferedReader
			// has no effect.
			in.close();
		}
		catch(Exception e)
		{
			sb.setLength(0);
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Exception e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Only exists() is checked, so this also returns true when the path is a plain file.
	 */
	public static boolean DirExists(String path)
	{//路径是否存在？
		File dir = new File(path);
		if(dir == null)
		{
			return(false);
		}
		return(dir.exists());
	}

	/**
	 * Returns true if the path exists afterwards, including when it already existed, even as a
	 * plain file.
	 */
	public static boolean MkDirs(String path)
	{
		File nextFile = new File(path);
		if(!nextFile.exists())
		{
			log("创建目录："+path);
			nextFile.mkdirs();
		}
		return(nextFile.exists());
	}

	/**
	 * Any failure, including failed directory or file creation, is silently ignored.
	 */
	public static void makeSignFile(String path,String filename)
	{//保证目录存在，而且在这个路径下，新建一个标识文件
		try
		{
			MkDirs(path);
			File f = new File(path,filename);
			if(f.exists()==false)
				f.createNewFile();
		}
		catch(Exception ex){}
	}

	/**
	 * Deletes depth-first, removing children before their parent because File.delete fails on a
	 * non-empty directory. The result reflects only the final delete of path itself: a child that
	 * could not be removed leaves the directory non-empty, so the result is false. A missing path
	 * counts as success, and null returns false.
	 */
	public static boolean DelTree(String path)
	{
		if(path == null)
		{
			return(false);
		}
		File dir = new File(path);
		if(dir.exists() == false)
		{
			return(true);
		}
		if(!dir.isDirectory()) 
		{
			return(DeleteFile(path));
		}
		String[] files = dir.list();
		for(int i = 0; i < files.length; i++)
		{
			if(!files[i].equals(".") && !files[i].equals(".."))
			{
				String f = files[i];
				DelTree(path + File.separator + f);
			}
		}
		return(dir.delete());
	}

	/**
	 * A missing file counts as success.
	 */
	public static boolean DeleteFile(String file)
	{
		File nextFile = new File(file);
		if(!nextFile.exists()) 
		{
			return(true);
		}
		return(nextFile.delete());
	}

	public static boolean fileExists(String file)
	{//判断文件存在？
		File nextFile = new File(file);
		return(nextFile.exists());
	}

	public static void makeSurePathOfFileExists(String fileName)
	{//确认这个全路径（包含文件名），文件名的路径部分，是存在的，如果不存在，则创建
		// Only '/' counts as a separator here, unlike SaveToFile. With no '/', or only a leading
		// one as in "/a.txt", the path falls back to ".".
		int p = fileName.lastIndexOf("/");
		String path = ".";
		if(p>0)
			path = fileName.substring(0,p);
		MkDirs(path);
	}

	public static void log(Object s)
	{
		System.out.println(s);
	}

	public static void sleep(int ms)
	{
		try{Thread.sleep(ms);}catch(Exception ex){}
	}

	/**
	 * The directory must already exist and failures are thrown. path and fileName are joined with
	 * '/'.
	 */
	public static void SaveToFile(String path,String fileName,byte[] what) throws Exception
	{//存储字节数据到文件里面去
		String file = path+"/"+fileName;
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			bos.write(what);
			bos.flush();
		}
		finally
		{
			bos.close();
		}
	}

	public static void SaveToFile(String path,String fileName,String what) throws Exception
	{//存储字符串到文件里面去
		String file = path+"/"+fileName;
		// Delegates to the overload that creates missing directories and overwrites the file, so
		// errors there are logged, not thrown.
		SaveToFile(file,what,false);
	}

	public static void SaveToFile(String fullFileName,String what)
	{
		SaveToFile(fullFileName,what,false);
	}

	/**
	 * Creates any missing parent directories, then writes UTF-8 text, appending or truncating as
	 * append says. Any error is logged, not thrown.
	 */
	public static void SaveToFile(String fullFileName,String what,boolean append)
	{
		try
		{
			int p1 = fullFileName.lastIndexOf("/");//在windows下，是按照《\》来的，因为文件路径部分，要按照传入的 fullFileName 来
			int p2 = fullFileName.lastIndexOf("\\");//因此，在windows下，这里的路径，也要用\来处理
			// The later of the two separators marks the end of the directory part, so
			// "C:\out/x.txt" splits at '/' and "C:\out\x.txt" at '\'.
			int p = Math.max(p1,p2);
			if(p>0)//有路径部分，则按照路径部分，新建它
			{
				String path = fullFileName.substring(0,p);
				FF.MkDirs(path);
			}
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(fullFileName,append),"UTF-8");
			try
			{
				fw.write(what);
			}
			finally
			{
				fw.close();
			}
		}
		catch(Exception ex)
		{
			log(ex);
		}
	}

	public final static String MD5(String s)
	{
		// Encodes the string with the platform default charset.
		return(MD5(s,null));
	}

	/**
	 * Returns 32 lowercase hex characters, high nibble first, or null if the charset is
	 * unsupported.
	 */
	public final static String MD5(String s,String charset)
	{
		char hexDigits[] = 
		{
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		try
		{
			byte[] strTemp;
			if(charset==null)
				strTemp = s.getBytes();
			else
				strTemp = s.getBytes(charset);
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int len = md.length;
			char[] hexChars = new char[len*2];
			int pos = 0;
			for(int i=0;i<len;i++)
			{
				byte byte0 = md[i];
				// Masking with 0xf after the shift drops sign-extended bits. Byte 0xAB (-85) gives
				// 0x0FFFFFFA, then 0xA, so 'a' and then 'b'.
				hexChars[pos++] = hexDigits[byte0>>>4&0xf];
				hexChars[pos++] = hexDigits[byte0&0xf];
			}
			return(new String(hexChars));

		}
		catch(Exception e)
		{
			return(null);
		}
	}

	public static String encryptString(String s)
	{
		return(encryptString(s,defaultEncryptKey));
	}

	public static String encryptString(String s,String keys)
	{
		// Short keys are padded with '0', so "abc" becomes "abc00000". DESKeySpec uses the first 8
		// bytes of the key's default-charset bytes, so keys that share those bytes act the same.
		if(keys.length()<8)
			keys += "00000000".substring(0,8-keys.length());

		try
		{
			//--------------------------------- 生成密钥
			byte[] rawKeyData = keys.getBytes();
			//--------------------------------- 生成（一个安全随机数）
			SecureRandom sr = new SecureRandom();
			//--------------------------------- 复制密钥
			DESKeySpec dks = new DESKeySpec(rawKeyData);
			//--------------------------------- DATA-ENCRYPTION-STANDARD
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);

			//--------------------------------- DES / ECB / PKCS5Padding
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE,key,sr);

			byte[] data = s.getBytes();
			byte[] encryptedData = cipher.doFinal(data);
			return(new String(Base32Coder.encode(encryptedData)));
		}
		catch(Exception e)
		{
			// On any failure the input comes back unchanged instead of as Base32 ciphertext.
			return(s);
		}
	}

	public static String decryptString(String s)
	{
		if(s==null)
			return(s);
		if(s.equals(""))
			return(s);
		return(decryptString(s,defaultEncryptKey));
	}

	/**
	 * null and "" are returned as given. A wrong key or bad Base32 gives "" instead of an
	 * exception.
	 */
	public static String decryptString(String s,String keys)
	{
		if(s==null)
			return(s);
		if(s.equals(""))
			return(s);
		if(keys.length()<8)
			keys += "00000000".substring(0,8-keys.length());
		try
		{
			//--------------------------------- 生成（一个安全随机数）
			SecureRandom sr = new SecureRandom();
			//--------------------------------- 生成密钥
			byte[] rawKeyData = keys.getBytes();
			//--------------------------------- 复制密钥
			DESKeySpec dks = new DESKeySpec(rawKeyData);
			//--------------------------------- DATA-ENCRYPTION-STANDARD
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);

			//--------------------------------- DES / ECB / PKCS5Padding
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE,key,sr);

			byte[] encryptedData = Base32Coder.decode(s);
			byte[] decryptedData = cipher.doFinal(encryptedData);
			// Decodes with the platform default charset, matching encryptString's getBytes when
			// both run under the same default.
			return(new String(decryptedData));
		}
		catch(Exception e)
		{
			return("");
		}
	}
}
