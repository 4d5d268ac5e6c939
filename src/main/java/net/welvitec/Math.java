/*
 * A Bukkit plugin that evaluates math expressions sent as commands or chat, using Exp, and keeps
 * one variable map per sender name. onCommand checks permission and routes /exp, /var and /math.
 * /math rebuilds its arguments and forwards them to the same handlers. Players in autoPlayers have
 * each chat message cancelled and sent by onChat to expCommand or varCommand. Names starting with
 * an uppercase letter are server variables: only the defining player's map holds them, but every
 * evaluation reads them through getGlobalVariables.
 */
package net.welvitec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.brireria.mathapi.Exp;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Math extends JavaPlugin implements Listener {
	String prefix=ChatColor.DARK_PURPLE + "[MATH] "+ChatColor.LIGHT_PURPLE;
	public void onEnable()
	{
		Bukkit.getPluginManager().registerEvents(this, this);
		getLogger().info("MATH has been enabled.");
	}
	
	public void onDisable()
	{
		getLogger().info("MATH has been disabled.");
	}

	/**
	 * Sender names with automath on; commands and the chat listener both change or read it, and
	 * both entry points are synchronized on this plugin.
	 */
	ArrayList<String> autoPlayers=new ArrayList<String>();
	
	/**
	 * Always returns true, so Bukkit never prints usage text; any exception from a handler becomes
	 * an "Error:" message to the sender.
	 */
	public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		if(!sender.hasPermission("math.use"))
		{
			sender.sendMessage(prefix+"No permission.");
			return true;
		}
		
		try {
			if(label.equalsIgnoreCase("exp"))
				expCommand(sender, args);
			else if(label.equalsIgnoreCase("var"))
				varCommand(sender, args);
			else if(label.equalsIgnoreCase("math"))
				mathCommand(sender, args);
			else
				sender.sendMessage(prefix+"Unknown Command!");
		} catch (Exception e) {
			sender.sendMessage(prefix+"Error: "+e.getLocalizedMessage());
		}
		
		return true;
	}
	
	/**
	 * Sender name to that sender's variables; having no entry means no variables, and clear drops
	 * the whole entry.
	 */
	HashMap<String, HashMap<String, Double>> userVariables=new HashMap<String, HashMap<String, Double>>();
	
	public void mathCommand(CommandSender sender, String[] args)
	{
		try {
		if(args.length==0)
		{
			sendHelpHeader(sender);
			sendHelp(sender);
			return;
		}
		if(args[0].equalsIgnoreCase("auto"))
		{
			toggleAutomath(sender);
		}
		else if(args[0].equalsIgnoreCase("exp"))
		{
			// Rejoins the arguments and removes the first case-insensitive "exp", which is
			// args[0]: [exp, x+1,x=2] becomes " exp x+1,x=2", then "x+1,x=2" after trim, and is
			// split on spaces again.
			String cmd = "";
			for(String s : args)
				cmd+= " "+s;
			cmd = cmd.replaceFirst("(?i)exp", "");
			cmd = cmd.trim();
			expCommand(sender, cmd.split(" "));
		}
		else if(args[0].equalsIgnoreCase("var"))
		{
			String cmd = "";
			for(String s : args)
				cmd+= " "+s;
			cmd = cmd.replaceFirst("(?i)var", "");
			cmd = cmd.trim();
			varCommand(sender, cmd.split(" "));
		}
		else
		{
			sender.sendMessage(prefix+"Unknown Command!");
		}
		} catch (Exception e) {
			sender.sendMessage(prefix+"Error: "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Lowest priority runs this listener first, so later listeners already see the message
	 * cancelled.
	 */
	@EventHandler(priority= EventPriority.LOWEST)
	public synchronized void onChat(AsyncPlayerChatEvent e)
	{
		try {
		if(!autoPlayers.contains(e.getPlayer().getName()))
			return;
		// Cancelling before the exit check keeps expressions and the word exit itself out of
		// public chat.
		e.setCancelled(true);
		if(e.getMessage().equalsIgnoreCase("exit"))
		{
			toggleAutomath(e.getPlayer());
			return;
		}
		// Only a lowercase "var " prefix switches to variable commands: "var def x=5" becomes
		// [def, x=5].
		if(e.getMessage().startsWith("var "))
		{
			String[] parts = e.getMessage().replaceFirst("var ", "").split(" ");
			varCommand(e.getPlayer(), parts);
			return;
		}
		expCommand(e.getPlayer(), e.getMessage().split(" "));
		} catch (Exception ex)
		{
			e.getPlayer().sendMessage(prefix+"Error: "+ex.getLocalizedMessage());
		}
	}
	
	public void toggleAutomath(CommandSender sender)
	{
		// Keyed by name, so the command and saying exit flip the same entry.
		if(autoPlayers.contains(sender.getName()))
		{
			autoPlayers.remove(sender.getName());
			sender.sendMessage(prefix+"Disabled automath.");
		}
		else
		{
			autoPlayers.add(sender.getName());
			sender.sendMessage(prefix+"Enabled automath. All chat messages (except those starting with var) will be interpreted as /exp inputs. Disable by saying 'exit'.");
		}
	}
	
	public void varCommand(CommandSender sender, String[] args) throws Exception
	{
		if(args.length==0)
		{
			sender.sendMessage(prefix+"Define variables like /var def x=5");
			sender.sendMessage(prefix+"Clear all with /var clear");
			sender.sendMessage(prefix+"Remove individual variables with /var rem <variable>");
			sender.sendMessage(prefix+"View your variables with /var my");
		}
		else if(args[0].equalsIgnoreCase("clear"))
		{
			userVariables.remove(sender.getName());
			sender.sendMessage(prefix+"All variables cleared.");
		}
		else if(args[0].equalsIgnoreCase("my"))
		{
			HashMap<String, Double> va = userVariables.get(sender.getName());
			if(va==null)
				va = new HashMap<String, Double>();
			sender.sendMessage(prefix+"Your variables: ("+va.keySet().size()+")");
			for(String s : va.keySet())
			{
				sender.sendMessage(prefix+"    "+s+" = "+va.get(s));
			}
		}
		else if(args[0].equalsIgnoreCase("rem"))
		{
			if(args.length==1)
			{
				sender.sendMessage(prefix+"Usage: /var rem <variable>");
				return;
			}
			HashMap<String, Double> variables = userVariables.get(sender.getName());
			if(variables==null)
			{
				variables = new HashMap<String, Double>();
			}
			if(!variables.containsKey(args[1]))
			{
				sender.sendMessage(prefix+"No such variable defined.");
				return;
			}
			variables.remove(args[1]);
			sender.sendMessage(prefix+"Removed variable: "+args[1]);

		}
		else if(args[0].equalsIgnoreCase("def"))
		{
			if(args.length<2)
			{
				sender.sendMessage(prefix+"Usage: /var def <variables...>");
				return;
			}
			HashMap<String, Double> variables = userVariables.get(sender.getName());
			if(variables==null)
			{
				variables = new HashMap<String, Double>();
			}
			// Every token equal to "def" in any case is dropped and spaces removed, so "x = 5,
			// y=2" becomes "x=5,y=2" and splits into [x=5, y=2].
			String c = "";
			for(String a : args)
			{
				if(a.equalsIgnoreCase("def"))
					continue;
				c+=" "+a;
			}
			c=c.trim();
			c = c.replaceAll(" ", "");
			String[] parts = c.split(",");
			ArrayList<String> vars = new ArrayList<String>();
			for(String s : parts)
			{
				vars.add(s);
			}
			for(String s : vars)
			{
				// "x=5" gives [x, 5]; "x", "x=" or "x=1=2" fail the two-part check, and "=5" gives
				// an empty name.
				String[] p = s.split("=");
				if(p[0].equalsIgnoreCase(""))
				{
					throw new Exception("Empty variable name!");
				}
				if(!(p.length==2))
				{
					throw new Exception("Incomplete variable declaration: "+s);
				}
				// A leading uppercase letter marks a server variable; if any player's map, the
				// sender's included, already holds that name, the command stops with a message
				// before the map is put into userVariables.
				boolean global = Character.isUpperCase(p[0].charAt(0));
				if(global&&getGlobalVariable(p[0])!=null)
				{
					sender.sendMessage(prefix+"Unable to store server variable because that variable is already defined.");
					return;
				}
				// Double.valueOf throws NumberFormatException for a non-numeric value, which the
				// calling handler reports as an error.
				variables.put(p[0], Double.valueOf(p[1]));
			}
			// Putting the map covers the case where it was newly created; the listing then shows
			// all the sender's variables, not only those just defined.
			userVariables.put(sender.getName(), variables);
			sender.sendMessage(prefix+"Successfully defined global variable(s):");
			for(String s : variables.keySet())
			{
				sender.sendMessage(prefix+"    "+s+" = "+variables.get(s));
			}
		}
		else
		{
			sender.sendMessage(prefix+"Unknown subcommand.");
		}
	}
	
	public void expCommand(CommandSender sender, String[] args) throws Exception
	{
		// Checked here as well because onChat calls this without going through onCommand.
		if(sender.hasPermission("math.use"))
		{
			if(args.length==0)
			{
				sendHelpHeader(sender);
				sendHelp(sender);
				return;
			}
			if(args[0].equalsIgnoreCase("functions"))
			{
				sendFunctions(sender);
			}
			else
			{
				long startTime = System.currentTimeMillis();
				boolean store = false;
				String var = "";
				// A last token starting with "->" names the target, so "5+3 ->x" stores into x;
				// two tokens are needed, so "->x" alone is taken as the expression.
				if(args.length>1&&args[args.length-1].startsWith("->"))
				{
					store = true;
					var = args[args.length-1].trim().replaceAll("->", "");
				}
				// The evaluation map is filled in order: the sender's variables, then inline
				// assignments, then server variables, each step overwriting equal names.
				HashMap<String, Double> variables = new HashMap<String, Double>();
				if(userVariables.get(sender.getName())!=null)
				{
					variables.putAll(userVariables.get(sender.getName()));
				}
				// Tokens equal to the last token are skipped when storing, then spaces removed: "5
				// + 3 ->x" gives "5+3".
				String c = "";
				for(String a : args)
				{
					if(store&&a.equals(args[args.length-1]))
					{
						continue;
					}
					else
						c+=" "+a;
				}
				c=c.trim();
				c = c.replaceAll(" ", "");
				String[] parts = c.split(",");
				// The first comma field is the expression and the rest are name=value pairs:
				// "x/y,x=5,y=6" gives equation "x/y" with x=5 and y=6.
				String equation = parts[0];
				ArrayList<String> vars = new ArrayList<String>();
				for(String s : parts)
				{
					vars.add(s);
				}
				vars.remove(0);
				for(String s : vars)
				{
					String[] p = s.split("=");
					if(!(p.length==2))
					{
						throw new Exception("Incomplete variable declaration: "+s);
					}
					try {
						// This writes into a copy of the sender's map, so inline values hold for
						// this call only.
						variables.put(p[0], Double.valueOf(p[1]));
					} catch (Exception e)
					{
						// A value that is not a plain number is evaluated as an expression with an
						// empty variable map, so "x=2*3" sets x to 6.0.
						variables.put(p[0], new Exp(p[1], new HashMap<String, Double>()).calculate());
					}
				}
				// Applied last, so a server variable overrides an own or inline value of the same
				// name.
				variables.putAll(getGlobalVariables());
				Exp exp = new Exp(equation, variables);
				double value = exp.calculate();
				
				//response
				sender.sendMessage(prefix+"Successfully evaluated expression in "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds.");
				sender.sendMessage(prefix+equation+" = "+ChatColor.DARK_PURPLE+ChatColor.UNDERLINE+value);
				if(store)
				{
					HashMap<String, Double> v = userVariables.get(sender.getName());
					if(v==null)
						v = new HashMap<String, Double>();
					// Same server-variable rule as def; since the sender's own map is searched
					// too, re-storing an existing uppercase name is refused.
					boolean global = Character.isUpperCase(var.charAt(0));
					if(global&&getGlobalVariable(var)!=null)
					{
						sender.sendMessage(prefix+"Unable to store server variable (capitalized) because that variable is already defined.");
						return;
					}
					v.put(var, value);
					sender.sendMessage(prefix+"Stored variable "+ChatColor.DARK_PURPLE+ChatColor.UNDERLINE+var+ChatColor.LIGHT_PURPLE+" as "+ChatColor.DARK_PURPLE+ChatColor.UNDERLINE+value);
					if(global)
						sender.sendMessage(prefix+"This is a server variable because it is capitalized. Others will be able to access it, but not modify it.");
					userVariables.put(sender.getName(), v);
				}
			}
		}
		else
		{
			sender.sendMessage(prefix+ChatColor.RED+"You don't have permission to use MATH.");
		}
	}
	
	/**
	 * Scans every player's map and returns the value from the last matching map in iteration
	 * order, or null; a name not starting uppercase always yields null.
	 */
	public Double getGlobalVariable(String name)
	{
		Double d = null;
		for(HashMap<String, Double> map : userVariables.values())
		{
			for(String s : map.keySet())
			{
				if(s.equals(name))
				{
					if(Character.isUpperCase(name.charAt(0)))
					{
						d = map.get(s);
					}
				}
			}
		}
		return d;
	}
	/**
	 * Builds a new map of all uppercase-initial names across players; when two players hold the
	 * same name, the later map in HashMap iteration order wins.
	 */
	public Map<String, Double> getGlobalVariables()
	{
		HashMap<String, Double> vars = new HashMap<String, Double>();
		for(HashMap<String, Double> map : userVariables.values())
		{
			for(String s : map.keySet())
			{
				if(Character.isUpperCase(s.charAt(0)))
				{
					vars.put(s, map.get(s));
				}
			}
		}
		return vars;
	}
	
	public void sendHelpHeader(CommandSender sender)
	{
		sender.sendMessage(prefix+"Help "+ChatColor.STRIKETHROUGH+"---------------------------------------");
	}
	public void sendHelp(CommandSender sender)
	{
		sender.sendMessage(prefix+"Command usages:");
		sender.sendMessage(prefix+"    /math var <def/my/clear>|exp <expression> [variables...]|auto // gateway command");
		sender.sendMessage(prefix+"    /exp <expression> [variables...] [->variable]// evaluate expressions");
		sender.sendMessage(prefix+"      /exp 5+5 // evaluate 5+5");
		sender.sendMessage(prefix+"      /exp x/y,x=5,y=6 // evaluate x/y where x=5, y=6");
		sender.sendMessage(prefix+"      /exp 5+3 ->x // store global variable x as 5+3");
		sender.sendMessage(prefix+"    /var def|my|clear // define global variables");
		sender.sendMessage(prefix+"Example simple expressions:");
		sender.sendMessage(prefix+"    5 + 3");
		sender.sendMessage(prefix+"    3 * sin(5) - 2 / (1 - 2)");
		sender.sendMessage(prefix+"Example variable expressions:");
		sender.sendMessage(prefix+"    x+5,x=1");
		sender.sendMessage(prefix+"    5 * sin(x) - (3 - z),x=5,z=4");
		sender.sendMessage(prefix+"    (declare variables in the form of <variable>=<value>,...)");
		sender.sendMessage(prefix+"Built-in functions:");
		sender.sendMessage(prefix+"    view /exp functions");
		sender.sendMessage(prefix+"Want even more? Read library documentation @ http://projects.congrace.de/exp4j/");
	}
	
	public void sendFunctions(CommandSender sender)
	{
		String f =  "    - abs: absolute value\n"+
					"    - acos: arc cosine\n"+
					"    - asin: arc sine\n"+
					"    - atan: arc tangent\n"+
					"    - cbrt: cubic root\n"+
					"    - ceil: nearest upper integer\n"+
					"    - cos: cosine\n"+
					"    - cosh: hyperbolic cosine\n"+
					"    - exp: euler's number raised to the power (e^x)\n"+
					"    - floor: nearest lower integer\n"+
					"    - log: logarithmus naturalis (base e)\n"+
					"    - log10: logarithm (base 10)\n"+
					"    - log2: logarithm (base 2)\n"+
					"    - sin: sine\n"+
					"    - sinh: hyperbolic sine\n"+
					"    - sqrt: square root\n"+
					"    - tan: tangent\n"+
					"    - tanh: hyperbolic tangent";
		// One newline-separated string is split so each line is sent with the prefix as its own
		// message.
		String[] p = f.split("\n");
		for(String s : p)
		{
			sender.sendMessage(prefix+s);
		}
	}
	
}
