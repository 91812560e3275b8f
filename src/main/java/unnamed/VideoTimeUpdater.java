/*
 * Writes the play window's remaining seconds to its time label. While the label is visible, it
 * reposts the update task one second later, so hiding the label stops the loop.
 */
package unnamed;

import android.view.View;

import com.nordaza.sdk.video.VideoPlayWindow;

/** 时间更新器 */
public final class VideoTimeUpdater implements Runnable {
	/** VideoPlayWindow示例 */
	private VideoPlayWindow window;

	/** 构造器函数 */
	public VideoTimeUpdater(final VideoPlayWindow w) {
		window = w;
	}

	@Override
	public void run() {
		window.setTime(VideoPlayWindow.getRemainingSeconds(window));
		// 更新显示
		if (VideoPlayWindow.getTimeText(window).getVisibility() == View.VISIBLE) {
			VideoPlayWindow.getHandler(window).postDelayed(
					VideoPlayWindow.getUpdateTask(window), 1000);
		}
	}
}
