package app.dialog;

import java.awt.Window;

/** Tiene la finestra corrente, usata come padre dei messaggi
 */
public final class WindowTracker {
	/**
	 * Static and unsynchronized. It stays null until set, so callers must accept a null parent.
	 */
	private static Window currentWindow = null;

	public static void setCurrentWindow(Window w) {
		currentWindow = w;
	}

	public static Window getCurrentWindow() {
		return currentWindow;
	}
}
