/*
 * Event numbers map to listener lists kept in a concurrent map on the single instance. Dispatch
 * calls each listener synchronously on the caller's thread, in registration order, while other
 * threads may register or unregister.
 */
package events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands app events, each an int with a data object, to the listeners registered for that event.
 */
public final class EventDispatcher {

    public interface EventListener {
        void onEvent(int event, Object data);
    }

    private static EventDispatcher instance;
    private final Map<Integer, List<EventListener>> listeners = new ConcurrentHashMap<>();

    private EventDispatcher() {
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void register(int event, EventListener listener) {
        // computeIfAbsent creates one list per event number; adding the same listener twice makes
        // it run twice per dispatch.
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregister(int event, EventListener listener) {
        List<EventListener> registered = listeners.get(event);
        if (registered != null) {
            // Removes only the first matching entry, and an emptied list stays in the map.
            registered.remove(listener);
        }
    }

    public void dispatch(int event, Object data) {
        List<EventListener> registered = listeners.get(event);
        if (registered != null) {
            // The copy-on-write iterator walks a snapshot, so changes made during the loop do not
            // affect this dispatch; an exception thrown by a listener stops the ones after it.
            for (EventListener listener : registered) {
                listener.onEvent(event, data);
            }
        }
    }
}
