/*
 * Drives the OfflineMessage plug-in end to end. Each test enables it through Server, feeds text
 * lines as joins, quits and chat, and compares what was printed to System.out. Files live under
 * OfflineMessage/ in a per-test temporary folder, where the config and Messages.dat are written or
 * checked. After each test the plug-in is disabled and its static messages map is cleared, so no
 * message carries into the next test.
 */
package me.selderix.offlinemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test loads the plug-in through plugin.yml into the stand-in server, as the start does.
public class OfflineMessageTest
{
	/**
	 * Gives each test a fresh root, which Server uses as its plugins directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private Server server;
	
	// writes the given config lines first, if any
	private void enable(String... config) throws Exception
	{
		// With no lines no config exists beforehand, so a test can check which keys were written
		// at start.
		if (config.length > 0)
			Files.write(file("OfflineMessage.config").toPath(), Arrays.asList(config));
		server = new Server(folder.getRoot());
		server.enable();
	}
	
	private File file(String name)
	{
		File file = new File(folder.getRoot(), "OfflineMessage/" + name);
		// Creating the parent lets a test write the config or Messages.dat before enable.
		file.getParentFile().mkdirs();
		return file;
	}
	
	// hands the lines to the server; returns what it printed
	private String run(String... lines) throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is encoded and later decoded as UTF-8, so the § colour codes compare intact.
		// Autoflush pushes each println into the buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			for (String line : lines)
				server.handle(line);
		}
		finally
		{
			// Restored in finally so that a failing handle does not leave System.out redirected
			// for later tests.
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}
	
	private static boolean removalThreadAlive()
	{
		// Matches on the thread class's simple name, so it finds such a thread anywhere in the
		// JVM.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread.getClass().getSimpleName().equals("MessageRemovalThread"));
	}
	
	// the map is static: a restart in the same JVM would keep it
	private static Map<?, ?> messages() throws Exception
	{
		Field field = OfflineMessage.class.getDeclaredField("messages");
		// The field is private. get(null) works only because it is static.
		field.setAccessible(true);
		return (Map<?, ?>) field.get(null);
	}
	
	@After
	public void disable() throws Exception
	{
		server.disable();
		// Clearing gives each test an empty map.
		messages().clear();
	}
	
	@Test
	public void enableWritesDefaultsAndStartsThreadThatDisableStops() throws Exception
	{
		enable();
		String config = new String(Files.readAllBytes(file("OfflineMessage.config").toPath()), "UTF-8");
		for (String key : new String[] { "TextInFrontOfPlayerName=", "TextMessageSet=", "TextRemovedMessage=",
				"TextNoMessageToRemove=", "TextInvalidCommand=", "RemoveMessageOnJoin=true", "RemoveMessageTime=48.0" })
			assertTrue(key, config.contains(key));
		assertTrue(removalThreadAlive());
		server.disable();
		assertFalse(removalThreadAlive());
	}
	
	@Test
	public void offmsgSetsRemovesAndRejectsWithoutBroadcast() throws Exception
	{
		enable();
		run("join Alice");
		// Text after "offmsg " becomes the message. The upper-case form also removes it, a bare
		// offmsg with nothing set reports nothing to remove, and a longer command word is
		// rejected.
		assertEquals("to Alice: §aThe message was set to: \"§7gone fishing§a\".\n", run("Alice: offmsg gone fishing"));
		assertEquals("to Alice: §aRemoved your offline-message.\n", run("Alice: OFFMSG"));
		assertEquals("to Alice: §6No message to remove.\n", run("Alice: offmsg"));
		assertEquals("to Alice: §cThe command \"§7offmsgX§c\" is not valid!\n", run("Alice: offmsgX"));
	}
	
	@Test
	public void lookupShowsMessageOnlyWhilePlayerIsOffline() throws Exception
	{
		enable();
		run("join Alice", "join Bob", "Alice: offmsg gone fishing");
		// While Alice is online, the lookup line is broadcast as plain chat.
		assertEquals("<Bob> Alice?\n", run("Bob: Alice?"));
		run("quit Alice");
		assertEquals("to Bob: §6Alice§f is offline. The player wrote: \"§7gone fishing§f\".\n", run("Bob: Alice?"));
		// A name with no stored message and an ordinary line both pass through as chat.
		assertEquals("<Bob> Carol?\n<Bob> hello\n", run("Bob: Carol?", "Bob: hello"));
	}
	
	@Test
	public void joinRemovesMessage() throws Exception
	{
		enable();
		run("join Alice", "join Bob", "Alice: offmsg gone fishing", "quit Alice");
		assertEquals("to Alice: §aRemoved your offline-message.\n", run("join Alice"));
		assertEquals("<Bob> Alice?\n", run("quit Alice", "Bob: Alice?"));
	}
	
	@Test
	public void editedSettingsTakeEffectAndMissingKeysAreWritten() throws Exception
	{
		enable("RemoveMessageOnJoin=false", "TextMessageSet=Set: %Message%");
		assertEquals("to Alice: Set: hi\n", run("join Alice", "Alice: offmsg hi"));
		// With RemoveMessageOnJoin=false, rejoining prints nothing and the message stays.
		assertEquals("", run("quit Alice", "join Alice", "quit Alice", "join Bob"));
		assertTrue(run("Bob: Alice?").contains("\"§7hi§f\""));
		String config = new String(Files.readAllBytes(file("OfflineMessage.config").toPath()), "UTF-8");
		// The edited value stays, and the absent RemoveMessageTime is added with its default.
		assertTrue(config.contains("RemoveMessageOnJoin=false") && config.contains("RemoveMessageTime=48.0"));
	}
	
	@Test
	public void removalThreadDeletesOldMessagesOnlyWithPositiveTime() throws Exception
	{
		enable("RemoveMessageTime=0");
		// A time of 0 starts no removal thread.
		assertFalse(removalThreadAlive());
		server.disable();
		// 0.0005 hours: messages go at 1.8 seconds, checked every 0.36
		enable("RemoveMessageTime=0.0005");
		run("join Alice", "join Bob", "Alice: offmsg hi", "quit Alice");
		assertTrue(run("Bob: Alice?").startsWith("to Bob"));
		// Three seconds is past 1.8 s plus one 0.36 s check, that is 2.16 s.
		Thread.sleep(3000);
		assertEquals("<Bob> Alice?\n", run("Bob: Alice?"));
	}
	
	@Test
	public void messagesSurviveRestartAndGoWithLastOne() throws Exception
	{
		enable();
		run("join Alice", "Alice: offmsg gone fishing", "quit Alice");
		server.disable();
		// With the in-memory map emptied, the message found below can only have been read back
		// from Messages.dat.
		messages().clear();
		enable();
		assertTrue(run("join Bob", "Bob: Alice?").contains("gone fishing"));
		run("join Alice");
		server.disable();
		// Once the last message is removed, disable leaves no Messages.dat behind.
		assertFalse(file("Messages.dat").exists());
	}
	
	@Test
	public void unreadableMessagesDatIsIgnored() throws Exception
	{
		// Content the plug-in cannot read as stored messages. Enabling must still work and start
		// with none.
		Files.write(file("Messages.dat").toPath(), "not a map".getBytes());
		enable();
		assertEquals("to Bob: §6No message to remove.\n", run("join Bob", "Bob: offmsg"));
	}
}
