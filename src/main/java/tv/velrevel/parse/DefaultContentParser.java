/*
 * Parses the data field as a JSON array of flat objects; each map becomes a DataItem, and a null
 * result leaves the list empty.
 */
package tv.velrevel.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

public class DefaultContentParser extends ContentParser {

	public DefaultContentParser(String content) {
		super(content);
	}

	@Override
	protected List<Map<String, String>> parseData(String data) {
		List<Map<String, String>> dataList = JSON
				.parseObject(data, new TypeReference<List<Map<String, String>>>() {
				});
		return dataList;
	}

}
