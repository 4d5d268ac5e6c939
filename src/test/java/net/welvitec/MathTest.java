/*
 * Drives the Math plug-in without a server. A fake Player records every reply. run and last pass a
 * command line to onCommand the way a server would, and chat fires a chat event through the stub
 * plugin manager. The tests check the plain reply text for expressions, stored and inline
 * variables, help, the /math gateway, permissions and automath chat mode. The plug-in is enabled
 * in the constructor, and a user's reply list is cleared before each call so assertions see only
 * that call's output.
 */
package net.welvitec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import me.brireria.mathapi.Exp;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class MathTest {
	/**
	 * Minimal player whose replies are kept in got with colour codes and the "[MATH] " prefix
	 * removed, so tests compare plain text.
	 */
	static class User implements Player
	{
		String name;
		boolean allowed=true;
		List<String> got=new ArrayList<String>();
		
		User(String name)
		{
			this.name=name;
		}
		public void sendMessage(String message)
		{
			got.add(ChatColor.stripColor(message).replace("[MATH] ", ""));
		}
		public String getName()
		{
			return name;
		}
		/**
		 * Grants only math.use, and only while allowed is true; the permission test clears allowed
		 * to see every command refused.
		 */
		public boolean hasPermission(String perm)
		{
			return allowed&&perm.equals("math.use");
		}
	}
	
	Math math=new Math();
	User alice=new User("alice"), bob=new User("bob");
	
	MathTest()
	{
		math.onEnable();
	}
	
	/** Runs "/label args..." as the server does and returns what the sender was told. */
	List<String> run(User u, String line)
	{
		u.got.clear();
		// Drops the slash and splits off the label at the first space; the rest is split on single
		// spaces, so "/exp 3 * sin(5)" gives label exp and args 3, *, sin(5).
		String[] w=line.substring(1).split(" ", 2);
		// Every command must report itself handled, even when it only prints an error.
		assertTrue(math.onCommand(u, new Command(), w[0], w.length>1?w[1].split(" "):new String[0]));
		return u.got;
	}
	
	String last(User u, String line)
	{
		List<String> got=run(u, line);
		// Keeps only the final reply, skipping any earlier timing line; an empty reply list
		// throws.
		return got.get(got.size()-1);
	}
	
	boolean chat(User u, String text)
	{
		u.got.clear();
		AsyncPlayerChatEvent e=new AsyncPlayerChatEvent(u, text);
		Bukkit.getPluginManager().callEvent(e);
		// True means the plug-in consumed the chat line instead of letting it through.
		return e.isCancelled();
	}
	
	@Test
	void load() throws Exception
	{
		String yml=new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes());
		assertTrue(yml.contains("main: net.welvitec.Math"));
		List<String> log=new ArrayList<String>();
		Math m=(Math)Class.forName("net.welvitec.Math").getConstructor().newInstance();
		m.getLogger().addHandler(new Handler()
		{
			public void publish(LogRecord r)
			{
				log.add(r.getMessage());
			}
			public void flush()
			{
			}
			public void close()
			{
			}
		});
		m.onEnable();
		m.onDisable();
		assertEquals(List.of("MATH has been enabled.", "MATH has been disabled."), log);
	}
	
	@Test
	void permission()
	{
		alice.allowed=false;
		for(String c : new String[]{"/exp 5+5", "/var my", "/math auto"})
			assertEquals(List.of("No permission."), run(alice, c));
	}
	
	@Test
	void exp()
	{
		assertEquals("5+5 = 10.0", last(alice, "/exp 5+5"));
		// The echo drops the spaces between args; the expected value uses java.lang.Math because
		// Math here is the plug-in.
		assertEquals("3*sin(5)-2/(1-2) = "+(3*java.lang.Math.sin(5)+2), last(alice, "/exp 3 * sin(5) - 2 / (1 - 2)"));
		assertTrue(last(alice, "/exp 5+").startsWith("Error: "));
	}
	
	@Test
	void inlineVariables()
	{
		last(alice, "/var def x=10");
		// Inline definitions after commas shadow the global x=10 only for that expression; a bare
		// x afterwards is 10 again.
		assertEquals("x/y = "+5.0/6, last(alice, "/exp x/y,x=5,y=6"));
		assertEquals("x+1 = 7.0", last(alice, "/exp x+1,x=2*3"));
		assertEquals("x = 10.0", last(alice, "/exp x"));
		assertTrue(last(alice, "/exp x+1,x=abc").startsWith("Error: "));
		assertEquals("Error: Incomplete variable declaration: y", last(alice, "/exp x,y"));
	}
	
	@Test
	void store()
	{
		// assertLinesMatch treats each expected entry as a regular expression, so the timing line
		// matches any duration.
		assertLinesMatch(List.of("Successfully evaluated expression in \\d+\\.\\d+ seconds\\.", "5+3 = 8.0", "Stored variable Total as 8.0",
				"This is a server variable because it is capitalized. Others will be able to access it, but not modify it."), run(alice, "/exp 5+3 ->Total"));
		last(alice, "/exp 2 ->x");
		assertEquals("Total*x = 16.0", last(alice, "/exp Total*x"));
		assertEquals("Total+1 = 9.0", last(bob, "/exp Total+1"));
		// Lowercase x belongs to alice alone, while capitalized Total is readable by bob but not
		// writable by him.
		assertTrue(last(bob, "/exp x").startsWith("Error: "));
		assertEquals("Unable to store server variable (capitalized) because that variable is already defined.", last(bob, "/exp 1 ->Total"));
		assertTrue(last(alice, "/exp 2 ->").startsWith("Error: "));
		assertEquals("Total = 8.0", last(bob, "/exp Total"));
		last(bob, "/exp 1 ->y");
		last(bob, "/exp Total");
		// Reading the server variable Total does not add it to bob's own list.
		assertEquals(List.of("Your variables: (1)", "    y = 1.0"), run(bob, "/var my"));
	}
	
	@Test
	void help()
	{
		List<String> help=new ArrayList<String>(run(alice, "/exp"));
		assertTrue(help.get(0).startsWith("Help "));
		assertEquals(18, help.size());
		assertEquals(help, run(alice, "/math"));
		List<String> f=run(alice, "/exp functions");
		assertEquals(18, f.size());
		assertTrue(f.contains("    - sqrt: square root"));
	}
	
	@Test
	void var()
	{
		assertEquals(List.of("Successfully defined global variable(s):", "    a = 1.0", "    b = 2.0"), run(alice, "/var def a=1,b=2"));
		assertEquals("a*b = 2.0", last(alice, "/exp a*b"));
		assertEquals(List.of("Your variables: (2)", "    a = 1.0", "    b = 2.0"), run(alice, "/var my"));
		assertEquals("Removed variable: a", last(alice, "/var rem a"));
		assertEquals("No such variable defined.", last(alice, "/var rem a"));
		assertEquals("All variables cleared.", last(alice, "/var clear"));
		assertEquals("Your variables: (0)", last(alice, "/var my"));
		assertEquals(4, run(alice, "/var").size());
		assertEquals("Unknown subcommand.", last(alice, "/var foo"));
		assertEquals("Error: Empty variable name!", last(alice, "/var def =1"));
		assertEquals("Error: Incomplete variable declaration: a", last(alice, "/var def a"));
		assertTrue(last(alice, "/var def a=x").startsWith("Error: "));
		last(alice, "/exp 5+3 ->Total");
		assertEquals("Unable to store server variable because that variable is already defined.", last(bob, "/var def Total=1"));
		assertEquals("Total = 8.0", last(bob, "/exp Total"));
	}
	
	@Test
	void gateway()
	{
		assertEquals("5+5 = 10.0", last(alice, "/math exp 5+5"));
		assertEquals("    x = 1.0", last(alice, "/math var def x=1"));
		assertTrue(last(alice, "/math auto").startsWith("Enabled automath."));
		assertEquals("Disabled automath.", last(alice, "/math auto"));
		assertEquals("Unknown Command!", last(alice, "/math foo"));
	}
	
	@Test
	void automath() throws Exception
	{
		User carol=new User("carol");
		assertFalse(chat(carol, "2^10"));
		run(carol, "/math auto");
		assertTrue(chat(carol, "2^10"));
		// Index 1 because the first reply is the timing line, as in the store test.
		assertEquals("2^10 = 1024.0", carol.got.get(1));
		assertTrue(chat(carol, "var def z=3"));
		assertTrue(chat(carol, "z*2"));
		assertEquals("z*2 = 6.0", carol.got.get(1));
		assertTrue(chat(carol, "1/"));
		assertTrue(carol.got.get(0).startsWith("Error: "));
		assertTrue(chat(carol, "EXIT"));
		// EXIT only turns automath off; afterwards plain chat passes through with no reply.
		assertEquals(List.of("Disabled automath."), carol.got);
		assertFalse(chat(carol, "hello"));
		assertTrue(carol.got.isEmpty());
		run(carol, "/math auto");
		// Carol stores 2000 variables by chat on another thread while bob keeps evaluating,
		// checking that commands stay correct alongside concurrent chat.
		Thread t=new Thread(() ->
		{
			for(int i=0; i<2000; i++)
				chat(carol, "1 ->a"+i);
		});
		t.start();
		while(t.isAlive())
			assertEquals("1 = 1.0", last(bob, "/exp 1"));
		t.join();
	}
	
	@Test
	void library()
	{
		HashMap<String, Double> v=new HashMap<String, Double>();
		v.put("x", 4.0);
		// Exp is used directly with a variable map: with x=4, x*2+1 gives 9.
		assertEquals(9.0, new Exp("x*2+1", v).calculate());
	}
}
