/*
 * Reads an INI file into memory when constructed and writes it all back on save, keeping sections,
 * keys and one comment per key in their original order. Sections map to key/value maps, and
 * comments map "section\nkey" to the text after ';'. Keys before any [header] belong to section
 * "", which save writes without a header line. Lines that are neither comments, headers nor
 * key=value pairs are dropped on save.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

public class INIFile
{
	String fileName;

	LinkedHashMap<String,LinkedHashMap<String,String>> sections = new LinkedHashMap<String,LinkedHashMap<String,String>>();

	LinkedHashMap<String,String> comments = new LinkedHashMap<String,String>();//键：节名+"\n"+键名

	public INIFile(String file)
	{
		fileName = file;
		String section = "";
		String comment = null;
		// Lines are split on CRLF only.
		String[] lines = FF.ReadFile(file).split("\r\n");
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			// The value is split at the first '=', so a=b=c gives key a with value b=c; p>0 skips
			// lines that start with '='.
			int p = line.indexOf("=");
			// Of several ';' lines in a row, only the last is kept as the next key's comment.
			if(line.startsWith(";"))
				comment = line.substring(1);
			else if(line.startsWith("[") && line.endsWith("]"))
				section = line.substring(1,line.length()-1).trim();
			else if(p>0)
			{
				setProperty(section,line.substring(0,p).trim(),line.substring(p+1).trim(),comment);
				comment = null;
			}
		}
	}

	void setProperty(String section,String key,String value,String comment)
	{
		LinkedHashMap<String,String> keys = sections.get(section);
		if(keys==null)
		{
			keys = new LinkedHashMap<String,String>();
			sections.put(section,keys);
		}
		// Setting an existing key replaces its value but keeps its place in the order.
		keys.put(key,value);
		// A null comment keeps any comment the key already had.
		if(comment!=null)
			comments.put(section+"\n"+key,comment);
	}

	public boolean getBooleanProperty(String section,String key,boolean defaultValue)
	{
		LinkedHashMap<String,String> keys = sections.get(section);
		if(keys==null || keys.get(key)==null)
			return(defaultValue);
		// Only "true", in any case, reads as true; "yes" or "1" read as false.
		return(keys.get(key).equalsIgnoreCase("true"));
	}

	public void setBooleanProperty(String section,String key,boolean value,String comment)
	{
		setProperty(section,key,String.valueOf(value),comment);
	}

	public void save()
	{
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String,LinkedHashMap<String,String>> s : sections.entrySet())
		{
			if(!s.getKey().equals(""))
				sb.append("[").append(s.getKey()).append("]\r\n");
			for(Map.Entry<String,String> k : s.getValue().entrySet())
			{
				String comment = comments.get(s.getKey()+"\n"+k.getKey());
				if(comment!=null)
					sb.append(";").append(comment).append("\r\n");
				sb.append(k.getKey()).append("=").append(k.getValue()).append("\r\n");
			}
		}
		FF.SaveToFile(fileName,sb.toString());
	}
}
