/*
 * Holds an INI file in memory as section names mapped to Properties of trimmed key/value strings,
 * filled by load from a stream, URL or file and written back by save. Lines starting with ; or #
 * are skipped. A [name] header selects or creates a section, and a repeated header adds to the
 * same one. Getters return null for a missing section or key instead of throwing, and getSection
 * and getSections return the live Properties, so changes to them go straight into this object.
 */
package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class IniFile
{
	/**
	 * A Hashtable, so iteration, and the order that save writes, does not follow the order of the
	 * file.
	 */
	Properties sections = new Properties();

	public IniFile(InputStream input) throws IOException
	{
		this();
		load(input);
	}
	public IniFile(URL url) throws IOException
	{
		this();
		load(url.openStream());
	}
	public IniFile(String filename) throws FileNotFoundException
	{
		this();
		load(filename);
	}
	public IniFile()
	{

	}
	/**
	 * Replaces any existing section of that name with an empty one.
	 */
	public void addSection(String section)
	{
		sections.put(section,new Properties());
	}
	/**
	 * Returns defaultValue when the section or key is missing or the text is not a decimal int;
	 * for example, "12a" or an empty value give defaultValue.
	 */
	public int getKeyIntValue(String section,String key,int defaultValue)
	{
		String value=getKeyValue(section, key);
		if (value==null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
	public int getKeyIntValue(String section,String key)
	{
		return getKeyIntValue(section, key,0);
	}
	/**
	 * For a missing section, getSection returns null, and the resulting NullPointerException
	 * becomes a null result.
	 */
	public String getKeyValue(String section,String key)
	{
		try
		{
			return (String) getSection(section).get(key);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}
	/**
	 * Returns one {key, value} row per entry, or null when the section is missing.
	 */
	public String[][] getKeysAndValues(String aSection)
	{
		Properties section=getSection(aSection);
		if (section==null)
			return null;
		String [][] results=new String[section.size()][2];
		int i=0;
		Enumeration f=section.keys();
		Enumeration g=section.elements();
		while (f.hasMoreElements())
		{
			results[i][0]=(String)f.nextElement();
			results[i][1]=(String)g.nextElement();
			i++;
		}
		return results;
	}
	public Properties getSection(String section)
	{
		return (Properties) sections.get(section);
	}
	public Properties getSections()
	{
		return sections;
	}
	public boolean isNullOrEmpty(String section,String key)
	{
		String value=getKeyValue(section, key);
		return value == null || value.length()==0;
	}

	public void load(InputStream in)
	{
		try
		{
			BufferedReader input =  new BufferedReader(new InputStreamReader(in));     
			Properties section = null;
			String s;

			while ((s = input.readLine()) != null)
			{
				if (!s.startsWith(";")&&!s.startsWith("#"))
				{
					if (s.startsWith("["))
					{
						// A header needs a closing ']'. Without one, indexOf gives -1 and
						// substring throws, and the catch below ends loading with the sections
						// read so far.
						String section_name= s.substring(1,s.indexOf("]"));
						section=(Properties)sections.get(section_name);
						if (section==null)
						{
							section=new Properties();
							sections.put(section_name,section);
						}
					}
					else
					{
						// entries before the first section header are ignored
						if (s.indexOf("=")!=-1&&section!=null)
						{
							// Split at the first '=', so "url=a=b" stores key url with value
							// "a=b". A later duplicate key overwrites the earlier one.
							String key=s.substring(0,s.indexOf("=")).trim();
							String value= s.substring(s.indexOf("=")+1).trim();
							section.put(key,value);
						}                    
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are printed, not thrown. This method does not close the stream, so the caller
			// owns it.
			e.printStackTrace();
		}
	}
	/**
	 * Opens the file, loads it and always closes it; only a missing file reaches the caller as an
	 * exception.
	 */
	public void load(String filename) throws FileNotFoundException
	{
		FileInputStream in = new FileInputStream(filename);
		try
		{
			load(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	public static void main(String[] args) throws Exception
	{
		new IniFile().load(new FileInputStream(args[0]));
	}
	public void removeSection(String section)
	{
		sections.remove(section);
	}
	/**
	 * Writes each section as a [name] header followed by key=value lines, then closes out.
	 * Comments and blank lines from the loaded file are not kept, and errors are printed, not
	 * thrown.
	 */
	public void save(OutputStream out)
	{
		try
		{
			PrintWriter output = new PrintWriter(out);

			Enumeration e=sections.keys();
			while (e.hasMoreElements())
			{
				String section=(String) e.nextElement();
				output.println("["+section+"]");
				Enumeration f=getSection(section).keys();
				Enumeration g=getSection(section).elements();
				while (f.hasMoreElements())
				{
					output.println(f.nextElement()+"="+g.nextElement());
				}
			}
			output.flush();
			output.close();

			out.flush();
			out.close();                    
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void save(String filename) throws IOException
	{
		save(new FileOutputStream(filename));
	}
	/**
	 * Only an existing section is changed. For a missing one, the NullPointerException is printed
	 * and nothing is stored.
	 */
	public void setKeyValue(String section,String key,String value)
	{
		try
		{
			getSection(section).put(key,value);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}
}
