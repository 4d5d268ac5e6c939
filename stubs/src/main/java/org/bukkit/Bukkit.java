// Stand-in of the Bukkit server API, not the real server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public class Bukkit {
	static PluginManager manager=new PluginManager();
	
	public static PluginManager getPluginManager()
	{
		return manager;
	}
}
