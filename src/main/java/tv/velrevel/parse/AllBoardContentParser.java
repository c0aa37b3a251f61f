/*
 * Reads the list stored under the "分类" key of the data object, which ContentParser then wraps
 * entry by entry into DataItems.
 */
package tv.velrevel.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

public class AllBoardContentParser extends ContentParser {

	public AllBoardContentParser(String content) {
		super(content);
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		Map<String, List<Map<String, String>>> dataMap = JSON.parseObject(data,
				new TypeReference<Map<String, List<Map<String, String>>>>() {
				});
		// A missing key yields null, which ContentParser treats as an empty item list.
		return dataMap.get("分类");
	}

}
