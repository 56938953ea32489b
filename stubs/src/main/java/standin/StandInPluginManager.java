// Part of the stand-in for the Paper server: the in-memory server behind the Bukkit API.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Plug-ins by name, and the event handlers they registered, called by priority. */
public class StandInPluginManager implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler info) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler info = method.getAnnotation(EventHandler.class);
                if (info == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, info));
            }
        }
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Runs the handlers of the event's class and its super-classes, lowest priority first. */
    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            // A handler here gets every event that is an instance of its parameter type. Bukkit
            // instead dispatches through the handler list of the event's own class, so there a
            // PlayerMoveEvent handler is not given a PlayerTeleportEvent.
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : matching) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disablePlugin(plugin);
    }
}
