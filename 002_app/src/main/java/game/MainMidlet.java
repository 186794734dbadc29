package game;

import app.ui.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 主入口 MIDlet，负责应用生命周期管理、
 * 界面切换与振动控制接口提供。
 */
public final class MainMidlet extends MIDlet {
	private static MainMidlet instance;

	/** 系统显示设备实例，用于界面切换与振动控制 */
	protected Display display;

	/** 游戏屏幕实例 */
	protected GameCanvas canvas;

	/**
	 * 构造函数，初始化显示对象与游戏屏幕实例。
	 */
	public MainMidlet() {
		// The static instance is set before anything else so getInstance returns this MIDlet even
		// while the screen below is still being built.
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameScreen();
	}

	/**
	 * 应用启动函数，启动游戏屏幕并将其设为当前显示界面。
	 */
	protected void startApp() {
		try {
			// The loop is started before the canvas is shown; any exception is printed and
			// swallowed, so startApp never fails back to the platform.
			canvas.startLoop();
			show(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应用暂停时通知游戏屏幕停止。
	 */
	protected void pauseApp() {
		canvas.stop();
	}

	/**
	 * 应用退出函数，先调用销毁逻辑再通知系统关闭 MIDlet。
	 */
	public void exit() {
		// destroyApp is called by hand because notifyDestroyed does not invoke it.
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * 应用销毁函数，通知游戏屏幕停止线程。
	 */
	protected void destroyApp(boolean cond) {
		canvas.stopThread();
	}

	/**
	 * 获取当前 MIDlet 实例。
	 */
	public static MainMidlet getInstance() {
		return instance;
	}

	/**
	 * 界面切换函数，将指定 Displayable 设置为主显示界面。
	 */
	public void show(Displayable s) {
		display.setCurrent(s);
	}

	/**
	 * 振动控制接口，开关打开时委托系统显示设备执行震动反馈。
	 */
	public boolean vibrate(int duration) {
		// Vibration only runs while vibrationSupported is on; otherwise false is returned as if
		// the device refused.
		if (GameCanvas.vibrationSupported) {
			return display.vibrate(duration);
		}
		return false;
	}
}
