package me.selderix.util.color;

// Colour codes that Minecraft chat understands; Minecraft's gold is the orange colour.
public class ChatColor
{
	public static final String Gold = "§6";
	public static final String Gray = "§7";
	public static final String Green = "§a";
	public static final String Orange = Gold;
	public static final String Red = "§c";
	public static final String White = "§f";
}
