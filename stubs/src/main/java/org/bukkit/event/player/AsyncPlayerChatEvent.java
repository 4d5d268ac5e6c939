// Stand-in of the Bukkit server API, not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent {
	Player player;
	String message;
	boolean cancelled;
	
	/**
	 * Takes no async flag or recipients, unlike Bukkit's constructor.
	 */
	public AsyncPlayerChatEvent(Player player, String message)
	{
		this.player=player;
		this.message=message;
	}
	
	public Player getPlayer()
	{
		return player;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public void setCancelled(boolean cancel)
	{
		cancelled=cancel;
	}
}
