// Stand-in of the Bukkit server API, not the real server.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	/**
	 * Bukkit names the plugin logger from plugin.yml, not the class.
	 */
	Logger logger=Logger.getLogger(getClass().getSimpleName());
	
	public Logger getLogger()
	{
		return logger;
	}
	
	public void onEnable()
	{
	}
	
	public void onDisable()
	{
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
