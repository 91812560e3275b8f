package unnamed;

public interface VideoListener {
    
    void onPause();

    void onComplete();
    
    void onProgress(final int progress);
    
    void onStart();
    
}
