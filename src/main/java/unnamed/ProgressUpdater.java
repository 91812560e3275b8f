/*
 * Shows the presenter's play controls and schedules ProgressHider, so the controls disappear four
 * seconds after they were last shown.
 */
package unnamed;

/** 进度条更新 */
final class ProgressUpdater implements Runnable {
	/** 视频广告Presenter对象 */
	private VideoAdPresenter presenter;

	/** 构造函数 */
	ProgressUpdater(final VideoAdPresenter p) {
		presenter = p;
	}

	@Override
	public void run() {
		if (presenter.window != null) {
			presenter.window.setPlayControlsVisible(true);
		}
		if (presenter.handler != null) {
			// Removing the pending hide first leaves only one timer, which restarts on every show.
			presenter.handler.removeCallbacks(presenter.progressHider);
			// 4秒后隐藏
			presenter.handler.postDelayed(presenter.progressHider,
					4000L);
		}
	}
}
