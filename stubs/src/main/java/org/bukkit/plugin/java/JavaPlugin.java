// Stand-in for the Bukkit API, not the real one: the server hands a plug-in itself and its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin
{
	private Server server;
	private File dataFolder;
	
	public void init(Server server, File dataFolder)
	{
		this.server = server;
		this.dataFolder = dataFolder;
	}
	
	public abstract void onEnable();
	
	public abstract void onDisable();
	
	public File getDataFolder()
	{
		return dataFolder;
	}
	
	public Server getServer()
	{
		return server;
	}
	
	public Logger getLogger()
	{
		return Logger.getLogger(getClass().getSimpleName());
	}
}
