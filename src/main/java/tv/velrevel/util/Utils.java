/*
 * Date parsing and formatting in the Chinese locale, plus a text-length count in the Weibo style.
 */
package tv.velrevel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static Date stringtoDate(String dateStr, String format) throws ParseException {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. parse
		// throws ParseException on text that does not match the format.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.parse(dateStr);
	}

	public static String dateToString(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.format(date);
	}

	/**
	 * Length as Weibo counts it: a Chinese (non-ASCII) character counts one, an ASCII character
	 * half, and the total is rounded up. For example "ab中" counts 2. null counts 0.
	 */
	public static int calculateWeiboLength(String text) {
		if (text == null) {
			return 0;
		}
		int halves = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each UTF-16 unit is counted separately, so a character outside the BMP counts as two
			// units of 2 halves each.
			halves += c > 0x7f ? 2 : 1;
		}
		// Adding 1 before halving rounds up. For example, "a" gives 1 half, and (1 + 1) / 2 = 1.
		return (halves + 1) / 2;
	}

}
