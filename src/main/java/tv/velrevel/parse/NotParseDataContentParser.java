/*
 * Reads the top-level attributes only; parseData returns null, so the item list stays empty.
 */
package tv.velrevel.parse;

import java.util.List;
import java.util.Map;

public class NotParseDataContentParser extends ContentParser {

	public NotParseDataContentParser(String content) {
		super(content);
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		return null;
	}

}
