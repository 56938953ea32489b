// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }
}
