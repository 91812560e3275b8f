/*
 * Posted by ProgressUpdater; hides the presenter's play controls if its window is still set.
 */
package unnamed;

/** 时间条消失 */
final class ProgressHider implements Runnable {
	/** 视频广告Presenter对象 */
	private VideoAdPresenter presenter;

	/** 构造器函数 */
	ProgressHider(final VideoAdPresenter p) {
		presenter = p;
	}

	@Override
	public void run() {
		// 时间条隐藏
		if (presenter.window != null) {
			presenter.window.setPlayControlsVisible(false);
		}
	}
}
