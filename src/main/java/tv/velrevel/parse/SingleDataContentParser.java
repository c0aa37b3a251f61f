/*
 * Treats the data field as one JSON object and wraps it in a one-item list, so getDataList holds a
 * single DataItem.
 */
package tv.velrevel.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleDataContentParser extends ContentParser {

	public SingleDataContentParser(String content) {
		super(content);
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		Map<String, String> mapData = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
		});

		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		// A null parse result is still added; the DataItem constructor turns it into an empty
		// item.
		dataList.add(mapData);
		return dataList;
	}

}
