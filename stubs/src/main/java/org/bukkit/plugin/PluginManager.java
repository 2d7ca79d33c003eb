// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Binds listeners' @EventHandler methods by their event type and fires events at them. */
public class PluginManager {
    private record Handler(Class<?> eventType, Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Priorities and ignoreCancelled are not honoured, and the plugin argument is unused.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(method.getParameterTypes()[0], listener, method));
            }
        }
    }

    /** Calls every handler whose event type matches, in the order they were registered. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.eventType().isInstance(event)) continue;
            try {
                // A handler's exception stops the event here; Bukkit logs it and goes on.
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
