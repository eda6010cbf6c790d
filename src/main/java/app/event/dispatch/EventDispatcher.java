package app.event.dispatch;

import app.event.manager.EventManager;
import app.event.model.Event;

/**
 * Hands recorded events to EventManager, which queues them until a report.
 */
public class EventDispatcher {
    public static final EventDispatcher instance = new EventDispatcher();

    public void dispatch(Event event) {
        EventManager.getInstance().add(event);
    }
}
