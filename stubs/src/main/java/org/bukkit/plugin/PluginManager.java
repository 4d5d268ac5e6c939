// Stand-in of the Bukkit server API, not the real server.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
	ArrayList<Map.Entry<Listener, Method>> handlers=new ArrayList<Map.Entry<Listener, Method>>();
	
	/**
	 * Ignores plugin; Bukkit throws if it is disabled.
	 */
	public void registerEvents(Listener listener, Plugin plugin)
	{
		for(Method m : listener.getClass().getMethods())
		{
			if(m.isAnnotationPresent(EventHandler.class)&&m.getParameterCount()==1)
				handlers.add(Map.entry(listener, m));
		}
		handlers.sort(Comparator.comparing(h -> h.getValue().getAnnotation(EventHandler.class).priority()));
	}
	
	public void callEvent(Object event)
	{
		for(Map.Entry<Listener, Method> h : handlers)
		{
			if(!h.getValue().getParameterTypes()[0].isInstance(event))
				continue;
			try {
				// A handler's exception propagates; Bukkit logs it instead.
				h.getValue().invoke(h.getKey(), event);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
