/*
 * Outcome of a download task; status 100 means success, otherwise failure.
 */
package unnamed;

/**
 * 下载任务结果
 */
public final class TaskResult {

    public int    errorCode = 101;
    public String filePath = "";
    public String htmlPath  = "";
    int    status    = 0;

}
