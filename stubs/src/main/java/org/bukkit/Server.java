/*
 * Stand-in for a Bukkit server, not the real one, and its start: it loads the plug-in that plugin.yml
 * names (plain "key: value" lines), gives it plugins/<name> as its data folder and enables it, turns each
 * line of input into an event ("join NAME", "quit NAME", "NAME: text") and disables it at the end.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server
{
	private File pluginsDir;
	private PluginManager pluginManager = new PluginManager();
	private Map<String, Player> players = new HashMap<>();
	private JavaPlugin plugin;
	
	public Server(File pluginsDir)
	{
		this.pluginsDir = pluginsDir;
	}
	
	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new File("plugins"));
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
			server.handle(line);
		server.disable();
	}
	
	public void enable() throws Exception
	{
		Properties yml = new Properties();
		yml.load(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(pluginsDir, yml.getProperty("name")));
		plugin.onEnable();
	}
	
	public void disable()
	{
		plugin.onDisable();
	}
	
	public void handle(String line) throws ReflectiveOperationException
	{
		String[] chat = line.split(": ", 2);
		
		if (line.startsWith("join "))
		{
			players.put(line.substring(5), new Player(line.substring(5)));
			pluginManager.callEvent(new PlayerJoinEvent(players.get(line.substring(5))));
		}
		else if (line.startsWith("quit "))
			players.remove(line.substring(5));
		else if (chat.length < 2 || !players.containsKey(chat[0]))
			System.out.println("Not a join, a quit or a line of a player who is online: " + line);
		else
		{
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(players.get(chat[0]), chat[1]);
			pluginManager.callEvent(event);
			if (!event.isCancelled())
				System.out.println("<" + chat[0] + "> " + chat[1]);
		}
	}
	
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}
	
	public OfflinePlayer getOfflinePlayer(String name)
	{
		return () -> players.containsKey(name);
	}
}
