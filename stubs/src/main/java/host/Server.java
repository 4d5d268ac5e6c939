// Stand-in of the Bukkit server API, not the real server: a console host that loads one plug-in
// jar and reads its players' lines, "<player> <text>", from standard input.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public static void main(String[] args) throws Exception
	{
		URLClassLoader loader=new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
		Map<String, Object> yml;
		try(InputStream in=loader.findResource("plugin.yml").openStream())
		{
			yml=new Yaml().load(in);
		}
		Map<?, ?> commands=(Map<?, ?>)yml.get("commands");
		Set<String> perms=new HashSet<String>(Arrays.asList(args).subList(1, args.length));
		Plugin plugin=(Plugin)loader.loadClass((String)yml.get("main")).getConstructor().newInstance();
		plugin.onEnable();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=in.readLine())!=null)
		{
			String[] p=line.split(" ", 2);
			if(p.length<2)
				continue;
			Player player=player(p[0], perms);
			if(p[1].startsWith("/"))
			{
				String[] w=p[1].substring(1).split(" ", 2);
				if(commands.containsKey(w[0]))
					plugin.onCommand(player, new Command(), w[0], w.length>1?w[1].split(" "):new String[0]);
				else
					player.sendMessage("Unknown command.");
				continue;
			}
			// Fired on the reading thread between commands, whereas Bukkit usually fires this
			// event for player chat off the main server thread.
			AsyncPlayerChatEvent e=new AsyncPlayerChatEvent(player, p[1]);
			Bukkit.getPluginManager().callEvent(e);
			if(!e.isCancelled())
				System.out.println("<"+p[0]+"> "+p[1]);
		}
		plugin.onDisable();
	}
	
	static Player player(String name, Set<String> perms)
	{
		return new Player()
		{
			public void sendMessage(String message)
			{
				System.out.println("["+name+"] "+ChatColor.stripColor(message));
			}
			
			public String getName()
			{
				return name;
			}
			
			public boolean hasPermission(String perm)
			{
				return perms.contains(perm);
			}
		};
	}
}
