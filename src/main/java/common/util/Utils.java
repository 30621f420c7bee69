/*
 * Reports a repeated click on the same view within ms milliseconds, using static state shared by
 * all callers.
 */
package common.util;

import android.os.SystemClock;
import android.view.View;

public class Utils {
	private static View lastView;
	private static long lastTime;

	public static boolean isFastDoubleClick(View v, long ms) {
		long now = SystemClock.uptimeMillis();
		// With ms 500: clicks at 1000, 1300 and 1400 return false, true, false.
		if (v == lastView && now - lastTime < ms) {
			// a third click starts a new pair
			lastView = null;
			return true;
		}
		lastView = v;
		lastTime = now;
		return false;
	}
}
