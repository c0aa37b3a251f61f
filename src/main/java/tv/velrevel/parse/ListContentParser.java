/*
 * Parses the whole content as a JSON array of flat objects into DataItems, with no attribute
 * handling.
 */
package tv.velrevel.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

public class ListContentParser extends ContentParser {

	public ListContentParser(String content) {
		super(content);
	}

	@Override
	protected void parse(String content) {
		// No attributes are read, so getAttribute returns null, has_order never applies and items
		// keep their input order.
		if (content != null) {
			List<Map<String, String>> dataList = JSON
					.parseObject(
							content,
							new TypeReference<List<Map<String, String>>>() {
							});

			if (dataList != null && dataList.size() > 0) {
				for (Map<String, String> d : dataList) {
					mDataList.add(new DataItem(d));
				}
			}
		}
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		return null;
	}

}
