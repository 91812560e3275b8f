/*
 * Builds screen size values from two DisplayMetrics: the resources' metrics and the default
 * display's metrics. densityDpi is read by reflection and falls back to 160. The sides are ordered
 * so shortSide never exceeds longSide. create returns null if any step throws.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

/** 屏幕尺寸, 获取屏幕宽高 */
public final class ScreenMetrics {
	/** 默认密度 */
	private static final int DEFAULT_DENSITY = 160;
	/** 宽度 */
	private int widthPixels;
	/** 高度 */
	private int heightPixels;
	/** int密度 */
	private int densityDpi = DEFAULT_DENSITY;
	/** 短边值 */
	int shortSide;
	/** 长边值 */
	int longSide;

	/** ScreenMetrics类的构造函数 */
	private ScreenMetrics(final DisplayMetrics preDisplay,
			final DisplayMetrics realDisplay) {

		widthPixels = preDisplay.widthPixels;
		heightPixels = preDisplay.heightPixels;

		// Stays 160 when the reflective read throws.
		densityDpi = DEFAULT_DENSITY;

		// 通过反射获取
		Class<?> cls = preDisplay.getClass();
		try {
			Field f = cls.getField("densityDpi");
			if (f != null) {
				densityDpi = f.getInt(preDisplay);
			}
		} catch (Throwable ignored) {

		}
		// 通过反射获取
		try {
			Class<?> cls2 = realDisplay.getClass();
			Field f2 = cls2.getField("densityDpi");
			if (f2 != null) {
				f2.getInt(realDisplay);
			}
		} catch (Throwable ignored) {

		}
		// 计算宽高
		if (densityDpi == DEFAULT_DENSITY) {
			shortSide = Math.round(realDisplay.widthPixels
					* realDisplay.density);
			longSide = Math.round(realDisplay.heightPixels
					* realDisplay.density);
		} else {
			shortSide = widthPixels;
			longSide = heightPixels;
		}
		// 短边值, 长边值
		if (shortSide > longSide) {
			int tmp = shortSide;
			shortSide = longSide;
			longSide = tmp;
		}
	}

	/** 获取屏幕值 */
	static ScreenMetrics create(final Context context) {
		try {
			DisplayMetrics realDisplayMetrics = new DisplayMetrics();

			WindowManager manager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(realDisplayMetrics);

			DisplayMetrics preDisplayMetrics = context.getResources()
					.getDisplayMetrics();

			ScreenMetrics screenMetrics = new ScreenMetrics(
					preDisplayMetrics, realDisplayMetrics);
			return screenMetrics;
		} catch (Throwable ignored) {
			return null;
		}
	}

}
