/*
 * Parses a JSON response whose top-level fields become string attributes and whose "data" field is
 * handed to a subclass's parseData, which returns flat maps that are wrapped as DataItems. Parsing
 * runs from the constructor, so any parse or parseData override executes before the subclass
 * constructor body. When "has_order" is true, items are sorted by the first letter of their title.
 */
package tv.velrevel.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.velrevel.core.Config;
import tv.velrevel.util.PinyinComparator;

public abstract class ContentParser {
	/**
	 * Filled once by parse; getDataList hands out this same list.
	 */
	protected List<DataItem> mDataList = new ArrayList<DataItem>();
	protected Map<String, String> mAttribute;
	private String mContent;

	public ContentParser(String content) {
		this.mContent = content;
		parse(content);
	}

	public String getContent() {
		return mContent;
	}

	protected void parse(String content) {
		if (content != null) {

			mAttribute = JSON.parseObject(content,
					new TypeReference<Map<String, String>>() {
					});
			// A missing "data" field leaves the item list empty while attributes stay readable.
			String data = getAttribute("data");

			if (data == null) {
				return;
			}
			List<Map<String, String>> dataList = parseData(data);
			if (dataList != null && dataList.size() > 0) {
				for (Map<String, String> d : dataList) {
					mDataList.add(new DataItem(d));
				}
				// Sorting is only reached for a non-empty list; Boolean.valueOf accepts only
				// "true", in any case.
				boolean hasOrder = getAttributeBoolean("has_order");

				if (hasOrder) {
					try {
						Collections.sort(this.mDataList, new PinyinComparator(
								Config.getInstance().getAppContext(), true));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		}
	}

	protected abstract List<Map<String, String>> parseData(String data);

	public List<DataItem> getDataList() {
		return mDataList;
	}

	public String getAttribute(String key) {
		return mAttribute == null ? null : mAttribute.get(key);
	}

	public boolean hasAttribute(String key) {
		return mAttribute == null ? false : mAttribute.containsKey(key);
	}

	public int getAttributeInt(String key, int defaultValue) {
		String attr = getAttribute(key);
		// Only a missing key gets the default; a non-numeric value throws NumberFormatException.
		return attr != null ? Integer.valueOf(attr) : defaultValue;
	}

	public boolean getAttributeBoolean(String key) {
		String attr = getAttribute(key);
		return attr == null ? false : Boolean.valueOf(attr);
	}

	public DataItem getAttributeData() {
		return mAttribute == null ? null : new DataItem(mAttribute);
	}
}
