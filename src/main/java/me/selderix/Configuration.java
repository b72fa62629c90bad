/*
 * Reads key=value settings from the file once, when constructed, and hands them out by key. A key
 * that is absent is given the supplied default, which is kept so that save() writes it back. The
 * typed getters store their default in its String.valueOf form, and a missing file leaves the
 * settings empty.
 */
package me.selderix;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

// Settings kept in a file of "key=value" lines, read and written as UTF-8.
public class Configuration
{
	private File file;
	private Properties properties = new Properties();
	
	public Configuration(File file)
	{
		this.file = file;
		
		if (!file.exists())
			return;
		
		try (Reader in = Files.newBufferedReader(file.toPath()))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
		}
	}
	
	public String getOrCreateString(String key, String defaultValue)
	{
		if (!properties.containsKey(key))
			properties.setProperty(key, defaultValue);
		
		return properties.getProperty(key);
	}
	
	public boolean getOrCreateBoolean(String key, boolean defaultValue)
	{
		// Any stored text other than "true", in any letter case, reads as false.
		return Boolean.parseBoolean(getOrCreateString(key, String.valueOf(defaultValue)));
	}
	
	public double getOrCreateDouble(String key, double defaultValue)
	{
		// A default of 48 is stored, and so written, as "48.0".
		return Double.parseDouble(getOrCreateString(key, String.valueOf(defaultValue)));
	}
	
	public void save()
	{
		file.getParentFile().mkdirs();
		
		try (Writer out = Files.newBufferedWriter(file.toPath()))
		{
			properties.store(out, null);
		}
		catch (IOException e)
		{
		}
	}
}
