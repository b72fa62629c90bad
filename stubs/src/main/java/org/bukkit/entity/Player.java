// Stand-in for the Bukkit API, not the real one: a message sent to a player is printed with his name.
package org.bukkit.entity;

public class Player
{
	private String name;
	
	public Player(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDisplayName()
	{
		return name;
	}
	
	public void sendMessage(String message)
	{
		System.out.println("to " + name + ": " + message);
	}
}
