// Stand-in of the Bukkit server API, not the real server.
package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin {
	void onEnable();
	void onDisable();
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
