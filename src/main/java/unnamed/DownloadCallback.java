/*
 * Receives a download task's result: onSuccess for status 100, else onFailure.
 */
package unnamed;

public interface DownloadCallback {
    
    public void onSuccess(final TaskResult result);

    public void onFailure();
    
}
