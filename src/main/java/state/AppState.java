package state;

import events.EventDispatcher;

/**
 * App-wide state flags. A change is handed to the EventDispatcher listeners of the same number,
 * so MainActivity learns when the download confirmation opens (state 1 true) and closes (false).
 */
public final class AppState {

    private static AppState instance;

    private AppState() {
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public void setState(int state, Object value) {
        EventDispatcher.getInstance().dispatch(state, value);
    }
}
