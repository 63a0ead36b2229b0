/**
 * 后台线程加载关卡资源: load() starts it once, and it runs GCanvas.loadRes(), which sets loaded.
 */
class nThread extends Thread {
	private boolean started;

	void load() {
		if (!started) {
			started = true;
			start();
		}
	}

	public void run() {
		GCanvas.loadRes();
	}
}
