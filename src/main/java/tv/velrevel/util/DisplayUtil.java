/*
 * Adding 0.5 before the int cast rounds non-negative results to the nearest whole number. For
 * example, dip2px(3, 1.5f) gives 4.5 + 0.5 = 5.0, which becomes 5.
 */
package tv.velrevel.util;

/**
 * Unit conversions. scale is DisplayMetrics.density for dp and DisplayMetrics.scaledDensity for
 * sp; results are rounded to the nearest whole value.
 */
public class DisplayUtil {

	public static int dip2px(float dipValue, float scale) {
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2sp(float pxValue, float fontScale) {
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(float spValue, float fontScale) {
		return (int) (spValue * fontScale + 0.5f);
	}

}
