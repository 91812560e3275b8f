package unnamed;

/**
 * Receives the events that EventCenter dispatches.
 */
public interface AdDataCallback {

    void onAdEvent(int eventType, Object data);

}
