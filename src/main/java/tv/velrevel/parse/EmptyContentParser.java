/*
 * A parser with no attributes or items; parse is a no-op, so attribute getters give null or
 * defaults.
 */
package tv.velrevel.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmptyContentParser extends ContentParser {

	public EmptyContentParser() {
		super("");
	}

	@Override
	protected void parse(String content) {
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		return null;
	}

	/**
	 * Shared by all instances, so it has to stay empty.
	 */
	private static List<DataItem> sEmptyDataList = new ArrayList<DataItem>();

	@Override
	public List<DataItem> getDataList() {
		return sEmptyDataList;
	}

}
