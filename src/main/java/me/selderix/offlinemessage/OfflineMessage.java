/*
 * Lets each player leave a short text that others see while that player is offline, when they type
 * the player's name followed by "?" in chat. onEnable reads the texts and settings from the
 * configuration, loads the saved map, starts a daemon thread that drops entries older than
 * RemoveMessageTime hours, and registers the chat and join handlers. onDisable stops that thread
 * and then writes the map back. The static ConcurrentHashMap keyed by player name is shared by the
 * async chat handler, the join handler and the removal thread. Chat lines starting with "offmsg"
 * set or clear the sender's own entry.
 */
package me.selderix.offlinemessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.selderix.Configuration;
import me.selderix.util.color.ChatColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class OfflineMessage extends JavaPlugin implements Listener
{
	// file paths
	private static File pluginDir;
	private static File configFile;
	/**
	 * Set in onEnable; save() and load() use these files, so they must not run before it.
	 */
	private static File dataFile;
	
	// file names
	private static final String CONFIG_FILE_NAME = "OfflineMessage.config";
	private static final String DATA_FILE_NAME = "Messages.dat";
	
	// configuration
	private Configuration config;
	
	// configuration-data
	private String textShowOfflineMessage;
	private String textMessageSet;
	private String textRemovedMessage;
	private String textNoMessageToRemove;
	private String textInvalidCommand;
	private boolean removeMessageOnJoin;
	/**
	 * Age limit in hours; zero or less starts no removal thread, so entries are then only removed
	 * by their owner or on join.
	 */
	private double removeMessageTime;
    
	private class MessageRemovalThread extends Thread
	{
		/**
		 * Volatile so that the write in stopThread, made on another thread, is seen by the loop.
		 */
		private volatile boolean run;
		
		/**
		 * Starting from the constructor means creating the object is enough; as a daemon it does
		 * not keep the JVM alive.
		 */
		public MessageRemovalThread()
		{
			this.setDaemon(true);
			run = true;
			start();
		}
		
		public void stopThread()
		{
			// Interrupting ends the current sleep and so the loop; join waits until it has ended.
			run = false;
			interrupt();
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				// A pass runs only once per sleep, so an entry can outlive its limit by up to one
				// interval: with 48.0 each sleep is 34,560,000 ms, which is 9.6 hours.
				while (run)
				{
					// clear old messages
					getLogger().log(Level.INFO, "Clearing messages!");
					long time = System.currentTimeMillis();
					// Removing while iterating is allowed on a ConcurrentHashMap, whose iterators
					// never throw ConcurrentModificationException.
					for (Map.Entry<String, Message> message : messages.entrySet())
					{
						long messageTime = message.getValue().getTime();
						// The age is converted from milliseconds to hours: an entry 50 hours old
						// gives 180,000,000 / 3,600,000 = 50, which is at least 48, so it is
						// removed.
						if (((time - messageTime) / 3600000.0) >= removeMessageTime)
							messages.remove(message.getKey());
					}
					
					
					// sleep a fifth of the removal time; convert hours to milliseconds
					Thread.sleep((long) (removeMessageTime * 720000.0)); 
				}
			}
			catch (InterruptedException e)
			{
				
			}
		}
	}
	
	/**
	 * Stored in Messages.dat by Java serialization; changing its fields can make an existing file
	 * unreadable; load() then keeps the current map and moves the file aside, so no save() destroys it.
	 */
	private static class Message implements Serializable
	{
		/**
		 * Creation time in milliseconds since the epoch, compared by the removal thread.
		 */
		private long time;
		private String message;
		
		public Message(String text)
		{
			this.message = text;
			this.time = System.currentTimeMillis();
		}
		
		public long getTime()
		{
			return time;
		}
		
		public String getMessage()
		{
			return message;
		}
	}
	
	/**
	 * Keys are exact player names, so lookups are case-sensitive: "steve?" does not find an entry
	 * stored under "Steve".
	 */
	private static Map<String, Message> messages = new ConcurrentHashMap<>();
	
	private MessageRemovalThread messageRemovalThread;

	@Override
	public void onDisable()
	{
		if (messageRemovalThread != null)
			messageRemovalThread.stopThread();
		
		// Saving after the thread has stopped means no removal pass changes the map during the
		// write.
		save();
	}

	@Override
	public void onEnable()
	{
		pluginDir = this.getDataFolder();
		configFile = new File(pluginDir, CONFIG_FILE_NAME);
		dataFile = new File(pluginDir, DATA_FILE_NAME);
		
		// load configuration file
		config = new Configuration(configFile);
		textShowOfflineMessage = config.getOrCreateString("TextInFrontOfPlayerName", ChatColor.Gold + "%Player%" + ChatColor.White
				+ " is offline. The player wrote: \"" + ChatColor.Gray + "%Message%" + ChatColor.White + "\".");
		textMessageSet = config.getOrCreateString("TextMessageSet", ChatColor.Green + "The message was set to: \""
				+ ChatColor.Gray + "%Message%" + ChatColor.Green + "\".");
		textRemovedMessage = config.getOrCreateString("TextRemovedMessage", ChatColor.Green + "Removed your offline-message.");
		textNoMessageToRemove = config.getOrCreateString("TextNoMessageToRemove", ChatColor.Orange + "No message to remove.");
		textInvalidCommand = config.getOrCreateString("TextInvalidCommand", ChatColor.Red + "The command \"" + ChatColor.Gray
				+ "%Command%" + ChatColor.Red + "\" is not valid!");
		removeMessageOnJoin = config.getOrCreateBoolean("RemoveMessageOnJoin", true);
		removeMessageTime = config.getOrCreateDouble("RemoveMessageTime", 48.0);
		config.save();
		
		// Loading comes before starting the thread, so its first pass already ages the loaded
		// entries.
		load();

		// start message removal thread
		if ((messageRemovalThread == null || !messageRemovalThread.isAlive()) && (removeMessageTime > 0))
			messageRemovalThread = new MessageRemovalThread();
		
		this.getServer().getPluginManager().registerEvents(this, this);
	}
	
	
	/* SAVE AND LOAD */
	
	private void save()
	{
		if (!pluginDir.exists())
			pluginDir.mkdir();
		
		// An empty map deletes the file instead of writing one, so the next load finds nothing and
		// keeps the fresh empty map.
		if (messages.isEmpty())
		{
			if (dataFile.exists())
				dataFile.delete();
			
			return;
		}
		
		ObjectOutputStream out = null;
		
		try
		{
			out = new ObjectOutputStream(new FileOutputStream(dataFile));
			out.writeObject(messages);
		}
		catch (IOException e)
		{
			// A failed write may leave a partial file; deleting it keeps load() from reading it. A file
			// that could not be opened is left as it was.
			getLogger().log(Level.SEVERE, "Could not save the messages to " + dataFile, e);
			if (out != null)
				dataFile.delete();
		}
		finally
		{
			try
			{
				// out is null when the stream could not be opened; that NullPointerException is
				// caught here.
				out.close();
			}
			catch (IOException | NullPointerException e)
			{
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void load()
	{
		if (!dataFile.exists())
			return;
		
		ObjectInputStream in = null;
		
		try
		{
			in = new ObjectInputStream(new FileInputStream(dataFile));
			// The whole map is replaced; on failure the current map stays in use.
			messages = (Map<String, Message>) in.readObject();
		}
		catch (IOException | ClassCastException | ClassNotFoundException e)
		{
			getLogger().log(Level.WARNING, "Could not read " + dataFile + "; moved it to " + DATA_FILE_NAME
					+ ".unreadable", e);
			// Moving the file aside means later starts don't retry it and the next save does not
			// overwrite it.
			dataFile.renameTo(new File(pluginDir, DATA_FILE_NAME + ".unreadable"));
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}


	
	/* OFFLINE-MESSAGES */
	
	// triggered when a player writes something into the chat
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event)
	{
		// Runs on an asynchronous chat thread, which is one reason the map is concurrent.
		String message = event.getMessage();
		
		// offmsg-commands
		if (message.toLowerCase().startsWith("offmsg"))
		{
			onCommandOffmsg(event, event.getPlayer(), message);
			// Cancelling keeps the command from being broadcast as chat.
			event.setCancelled(true);
		}
		
		// if it ends with a question-mark
		else if (message.endsWith("?"))
		{
			// The whole line is taken as the name: "Steve?" looks up "Steve", while "where is
			// Steve?" finds nothing and passes through as normal chat.
			String playerName = message.substring(0, message.length() - 1); // remove question-mark
			
			// check if a message was set for this player and if he is offline
			Message offlineMessage = messages.get(playerName);
			if (offlineMessage != null && !this.getServer().getOfflinePlayer(playerName).isOnline())
			{
				event.getPlayer().sendMessage(replacePlaceholder(textShowOfflineMessage, playerName,
						offlineMessage.getMessage(), ""));
				// Cancelled only when a text is shown; otherwise the line is sent as ordinary
				// chat.
				event.setCancelled(true);
			}
		}
	}
	
	private void onCommandOffmsg(AsyncPlayerChatEvent event, Player player, String command)
	{
		// no message
		if (command.equalsIgnoreCase("offmsg"))
		{
			Message offlineMessage = messages.get(player.getName());
			// The reply is sent before removal, so %Message% can still show the old text.
			if (offlineMessage != null)
			{
				player.sendMessage(replacePlaceholder(textRemovedMessage, player.getDisplayName(),
						offlineMessage.getMessage(), command));
				messages.remove(player.getName());
			}
			else
				player.sendMessage(replacePlaceholder(textNoMessageToRemove, player.getDisplayName(), "", command));
		}
		
		// message set
		else if (command.toLowerCase().startsWith("offmsg "))
		{
			// The text after the seven-character prefix is stored: "OFFMSG back soon" stores "back
			// soon", and "offmsg " stores an empty text.
			String message = command.substring("offmsg ".length());
			messages.put(player.getName(), new Message(message));
			player.sendMessage(replacePlaceholder(textMessageSet, player.getDisplayName(), message, command));
		}
		
		// invalid command
		else
			player.sendMessage(replacePlaceholder(textInvalidCommand, player.getDisplayName(), "", command));
	}
	
	private String replacePlaceholder(String text, String player, String message, String command)
	{
		// Replacements run in sequence, so placeholders inside an inserted message are also
		// replaced by the later steps.
		return text
				.replace("%Player%", player)
				.replace("%Message%", message)
				.replace("%Command%", command);
	}
	
	// if a player joins
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		// When disabled, entries stay until they age out or their owner clears them.
		if (removeMessageOnJoin)
		{	
			// send the message first
			Message offlineMessage = messages.get(event.getPlayer().getName());
			if (offlineMessage != null)
				event.getPlayer().sendMessage(replacePlaceholder(textRemovedMessage, event.getPlayer().getDisplayName(),
						offlineMessage.getMessage(), ""));
			// Removal runs whether or not an entry existed; removing an absent key does nothing.
			messages.remove(event.getPlayer().getName());
		}
	}
}
