/*
 * Callback interface: skip, prepared, touch, and an integer activity event.
 */
package unnamed;

public interface VideoListener {
    
    void onSkip();

    void onPrepared();
    
    void onActivityEvent(final int event);
    
    void onTouch();
    
}
