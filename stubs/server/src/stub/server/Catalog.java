// Stand-in for the app's content server: reads catalog.json and computes each answer of the
// server (boards, lists, details, search, play URLs) from it and from the request.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Catalog {
	static final String HOST = "http://content.example";

	private static final Pattern PAGE_URL = Pattern.compile("^" + Pattern.quote(HOST) + "/video/page/(\\d+)/([a-z0-9]+)(?:/(\\d+))?$");
	// a media URL handed out before: a failed download reports its own URL
	private static final Pattern MEDIA_URL = Pattern.compile("^" + Pattern.quote(HOST) + "/media/(?:expired/)?(\\d+)/([a-z0-9]+)/(\\d+)/[123]\\.(?:mp4|m3u8)$");

	private JSONObject mRoot;
	private Map<Integer, JSONObject> mBoards = new LinkedHashMap<Integer, JSONObject>();
	private Map<Integer, JSONObject> mItems = new LinkedHashMap<Integer, JSONObject>();
	private int mPageSize;

	private Catalog(JSONObject root) {
		mRoot = root;
		mPageSize = root.getIntValue("page_size");
		for (Object o : root.getJSONArray("boards")) {
			JSONObject board = (JSONObject) o;
			mBoards.put(board.getInteger("id"), board);
		}
		for (Object o : root.getJSONArray("items")) {
			JSONObject item = (JSONObject) o;
			mItems.put(item.getInteger("id"), item);
		}
	}

	static Catalog load() throws IOException {
		InputStream is = Catalog.class.getResourceAsStream("/catalog.json");
		if (is == null) {
			throw new IOException("catalog.json is not on the class path");
		}
		try {
			return new Catalog(JSON.parseObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
		} finally {
			is.close();
		}
	}

	/***********************************************************
	 * URLs
	 ***********************************************************/

	private static String boardUrl(int id) {
		return HOST + "/board/list/android/" + id + "/";
	}

	private static String tagUrl(int tagId) {
		return HOST + "/board/tag/android/" + tagId + "/";
	}

	private static String itemUrl(int id) {
		return HOST + "/video/item/android/" + id + "/";
	}

	private static String sourceUrl(int id, String source) {
		return HOST + "/video/source/android/" + id + "/" + source;
	}

	private static String pageUrl(int id, String source, int episode) {
		return HOST + "/video/page/" + id + "/" + source + (episode > 0 ? "/" + episode : "");
	}

	private static String imageUrl(int id) {
		return HOST + "/img/" + id + ".png";
	}

	/**
	 * Media of one resolution of one episode; "expired" ones sit where nothing is served.
	 */
	private String mediaUrl(int id, String source, int episode, int resolution, boolean expired) {
		String ext = "m3u8".equals(mediaKind(source)) ? ".m3u8" : ".mp4";
		return HOST + "/media/" + (expired ? "expired/" : "") + id + "/" + source + "/" + episode + "/" + resolution + ext;
	}

	/***********************************************************
	 * Catalogue lookups
	 ***********************************************************/

	boolean hasId(int id) {
		return mBoards.containsKey(id) || mItems.containsKey(id);
	}

	/**
	 * mp4, m3u8, web (no play URL) or expired (first answer 404s, failure answers mp4).
	 */
	String mediaKind(String source) {
		return mRoot.getJSONObject("sources").getString(source);
	}

	private int episodeCount(JSONObject item) {
		int type = item.getIntValue("type");
		return (type == 3 || type == 4) ? item.getIntValue("episodes") : 0;
	}

	/**
	 * True when the item plays from this source and the episode exists (0 for films and clips).
	 */
	boolean hasEpisode(int id, String source, int episode) {
		JSONObject item = mItems.get(id);
		if (item == null || !item.getJSONArray("sources").contains(source)) {
			return false;
		}
		int count = episodeCount(item);
		return count == 0 ? episode == 0 : episode >= 1 && episode <= count;
	}

	private static String lines(JSONArray names) {
		if (names == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(names.getString(i));
		}
		return sb.toString();
	}

	private String itemText(JSONObject item) {
		switch (item.getIntValue("type")) {
			case 2:
				return item.getString("year") + " " + String.join("/", item.getJSONArray("genres").toJavaList(String.class));
			case 3:
				return "共" + item.getIntValue("episodes") + "集";
			case 4:
				return "每周更新 共" + item.getIntValue("episodes") + "期";
			default:
				return item.getString("text");
		}
	}

	/**
	 * One row of a list or search result. Clips (type 13) are played from their row, so their url
	 * is the page to play; every other item's url is its details.
	 */
	private Map<String, String> itemRow(JSONObject item) {
		int id = item.getIntValue("id");
		int type = item.getIntValue("type");
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("id", String.valueOf(id));
		row.put("type", String.valueOf(type));
		row.put("title", item.getString("title"));
		String firstSource = item.getJSONArray("sources").getString(0);
		row.put("url", type == 13 ? pageUrl(id, firstSource, 0) : itemUrl(id));
		row.put("image", imageUrl(id));
		row.put("small_img", imageUrl(id));
		row.put("text", itemText(item));
		row.put("value", pageUrl(id, firstSource, 0));
		if (item.containsKey("score")) {
			row.put("score", item.getString("score"));
		}
		if (item.containsKey("genres")) {
			row.put("genre_list", lines(item.getJSONArray("genres")));
		}
		if (item.containsKey("actors")) {
			row.put("actor_list", lines(item.getJSONArray("actors")));
		}
		return row;
	}

	private Map<String, String> boardRow(JSONObject board) {
		int id = board.getIntValue("id");
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("id", String.valueOf(id));
		row.put("type", board.getString("type"));
		row.put("title", board.getString("title"));
		row.put("url", boardUrl(id));
		row.put("image", imageUrl(id));
		row.put("text", board.getString("text"));
		row.put("value", boardUrl(id));
		return row;
	}

	private List<Map<String, String>> boardRows(JSONArray ids) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < ids.size(); i++) {
			rows.add(boardRow(mBoards.get(ids.getInteger(i))));
		}
		return rows;
	}

	/**
	 * One page (1-based) of rows, with has_more telling whether another page follows.
	 */
	private Map<String, Object> page(String type, List<JSONObject> items, int page, boolean ordered, boolean hasText) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		int from = (page - 1) * mPageSize;
		int to = Math.min(items.size(), from + mPageSize);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = from; i < to; i++) {
			rows.add(itemRow(items.get(i)));
		}
		answer.put("type", type);
		answer.put("page", String.valueOf(page));
		answer.put("has_more", String.valueOf(to < items.size()));
		answer.put("has_order", String.valueOf(ordered));
		answer.put("has_text", String.valueOf(hasText));
		answer.put("data", rows);
		return answer;
	}

	private List<JSONObject> boardItems(JSONObject board) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray ids = board.getJSONArray("items");
		for (int i = 0; i < ids.size(); i++) {
			items.add(mItems.get(ids.getInteger(i)));
		}
		return items;
	}

	private List<JSONObject> taggedItems(int tagId) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject item : mItems.values()) {
			JSONArray tags = item.getJSONArray("tags");
			if (tags != null && tags.contains(tagId)) {
				items.add(item);
			}
		}
		return items;
	}

	/***********************************************************
	 * Answers (JSON text; null means 404)
	 ***********************************************************/

	/**
	 * [{category: [boards]}], one map per category so the order holds.
	 */
	String allBoards() {
		List<Map<String, List<Map<String, String>>>> answer = new ArrayList<Map<String, List<Map<String, String>>>>();
		for (Object o : mRoot.getJSONArray("categories")) {
			JSONObject category = (JSONObject) o;
			Map<String, List<Map<String, String>>> map = new LinkedHashMap<String, List<Map<String, String>>>();
			map.put(category.getString("name"), boardRows(category.getJSONArray("boards")));
			answer.add(map);
		}
		return JSON.toJSONString(answer);
	}

	String suggestBoards() {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("data", boardRows(mRoot.getJSONArray("suggest")));
		return JSON.toJSONString(answer);
	}

	String boardPage(int id, int page) {
		JSONObject board = mBoards.get(id);
		List<JSONObject> items = board == null ? null : boardItems(board);
		if (items == null || page < 1 || (page - 1) * mPageSize >= items.size()) {
			return null;
		}
		Map<String, Object> answer = page(board.getString("type"), items, page, board.getBooleanValue("order"),
				board.getBooleanValue("has_text"));
		answer.put("title", board.getString("title"));
		return JSON.toJSONString(answer);
	}

	/**
	 * A tag opens a star-rated list (type 7) of the items carrying it.
	 */
	String tagPage(int tagId, int page) {
		String title = mRoot.getJSONObject("tags").getString(String.valueOf(tagId));
		List<JSONObject> items = taggedItems(tagId);
		if (title == null || page < 1 || (page - 1) * mPageSize >= items.size()) {
			return null;
		}
		Map<String, Object> answer = page("7", items, page, false, false);
		answer.put("title", title);
		return JSON.toJSONString(answer);
	}

	private String episodeList(JSONObject item, String source) {
		int id = item.getIntValue("id");
		int count = item.getIntValue("episodes");
		if (item.getIntValue("type") == 3) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= count; i++) {
				if (i > 1) {
					sb.append("\n");
				}
				sb.append(pageUrl(id, source, i));
			}
			return sb.toString();
		}
		// variety: newest first, one row per issue with its date
		LocalDate first = LocalDate.parse(item.getString("first_date"));
		int interval = item.getIntValue("interval_days");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = count; i >= 1; i--) {
			String date = first.plusDays((long) interval * (i - 1)).toString();
			Map<String, String> episode = new LinkedHashMap<String, String>();
			episode.put("title", item.getString("title") + " 第" + i + "期 " + date);
			episode.put("url", pageUrl(id, source, i));
			episode.put("date", date);
			list.add(episode);
		}
		return JSON.toJSONString(list);
	}

	/**
	 * The details of one item: what the movie, series and variety screens read.
	 */
	String item(int id) {
		JSONObject item = mItems.get(id);
		if (item == null) {
			return null;
		}
		int type = item.getIntValue("type");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.putAll(itemRow(item));
		answer.put("url", itemUrl(id));
		answer.put("intro", item.getString("intro"));
		if (item.containsKey("year")) {
			answer.put("year", item.getString("year"));
		}
		if (item.containsKey("directors")) {
			answer.put("director_list", lines(item.getJSONArray("directors")));
		}
		if (item.containsKey("hosts")) {
			answer.put("host_list", lines(item.getJSONArray("hosts")));
		}

		List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
		JSONArray tagIds = item.getJSONArray("tags");
		for (int i = 0; tagIds != null && i < tagIds.size(); i++) {
			Map<String, String> tag = new LinkedHashMap<String, String>();
			tag.put("title", mRoot.getJSONObject("tags").getString(tagIds.getString(i)));
			tag.put("url", tagUrl(tagIds.getIntValue(i)));
			tag.put("type", "7");
			tags.add(tag);
		}
		answer.put("tag", tags);

		// films: [{"source","url"}]; series and varieties: [{source: url of its episode list}]
		List<Map<String, String>> sources = new ArrayList<Map<String, String>>();
		JSONArray names = item.getJSONArray("sources");
		for (int i = 0; i < names.size(); i++) {
			String source = names.getString(i);
			Map<String, String> map = new LinkedHashMap<String, String>();
			if (type == 3 || type == 4) {
				map.put(source, sourceUrl(id, source));
			} else {
				map.put("source", source);
				map.put("url", pageUrl(id, source, 0));
			}
			sources.add(map);
		}
		answer.put("sources", sources);
		if (type == 3 || type == 4) {
			answer.put("subitem_url_list", episodeList(item, names.getString(0)));
		}

		List<Map<String, String>> boards = new ArrayList<Map<String, String>>();
		for (JSONObject board : mBoards.values()) {
			if (board.getJSONArray("items").contains(id)) {
				boards.add(boardRow(board));
			}
		}
		answer.put("boards", boards);
		return JSON.toJSONString(answer);
	}

	String sourceList(int id, String source) {
		JSONObject item = mItems.get(id);
		if (item == null || episodeCount(item) == 0 || !item.getJSONArray("sources").contains(source)) {
			return null;
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("subitem_url_list", episodeList(item, source));
		return JSON.toJSONString(answer);
	}

	/**
	 * A board id gives one page of it (type "2": data is a list); an item id gives its row (data
	 * one object, or a list of one for a film, whose type is 2).
	 */
	String pageInfo(int id, int page) {
		JSONObject board = mBoards.get(id);
		if (board != null) {
			List<JSONObject> items = boardItems(board);
			if (page < 1 || (page - 1) * mPageSize >= items.size()) {
				return null;
			}
			Map<String, Object> answer = page("2", items, page, false, false);
			answer.put("id", String.valueOf(id));
			answer.put("title", board.getString("title"));
			return JSON.toJSONString(answer);
		}
		JSONObject item = mItems.get(id);
		if (item == null) {
			return null;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("type", item.getString("type"));
		answer.put("id", String.valueOf(id));
		answer.put("title", item.getString("title"));
		Map<String, String> row = itemRow(item);
		answer.put("data", item.getIntValue("type") == 2 ? List.of(row) : row);
		return JSON.toJSONString(answer);
	}

	private static String typeName(int type) {
		switch (type) {
			case 2:
				return "电影";
			case 3:
				return "电视剧";
			case 4:
				return "综艺";
			default:
				return "视频";
		}
	}

	/**
	 * [{type name: [items whose title contains q]}], films first.
	 */
	String searchAll(String q) {
		Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
		for (int type : new int[] { 2, 3, 4, 13 }) {
			for (JSONObject item : mItems.values()) {
				if (item.getIntValue("type") == type && item.getString("title").contains(q)) {
					groups.computeIfAbsent(typeName(type), k -> new ArrayList<Map<String, String>>()).add(itemRow(item));
				}
			}
		}
		List<Map<String, List<Map<String, String>>>> answer = new ArrayList<Map<String, List<Map<String, String>>>>();
		for (Map.Entry<String, List<Map<String, String>>> group : groups.entrySet()) {
			answer.add(Map.of(group.getKey(), group.getValue()));
		}
		return JSON.toJSONString(answer);
	}

	/**
	 * cmd=search1_2: {"data": [{category: [boards]}]} for the boards whose title, or one of whose
	 * items' titles, contains the keyword. Rows also carry the URL, name and imageURL that the
	 * search result screen reads.
	 */
	String searchBoards(String keyword) {
		List<Map<String, List<Map<String, String>>>> data = new ArrayList<Map<String, List<Map<String, String>>>>();
		for (Object o : mRoot.getJSONArray("categories")) {
			JSONObject category = (JSONObject) o;
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			JSONArray ids = category.getJSONArray("boards");
			for (int i = 0; i < ids.size(); i++) {
				JSONObject board = mBoards.get(ids.getInteger(i));
				boolean match = board.getString("title").contains(keyword);
				for (JSONObject item : boardItems(board)) {
					match |= item.getString("title").contains(keyword);
				}
				if (match) {
					Map<String, String> row = boardRow(board);
					row.put("URL", row.get("url"));
					row.put("name", row.get("title"));
					row.put("imageURL", row.get("image"));
					rows.add(row);
				}
			}
			if (!rows.isEmpty()) {
				data.add(Map.of(category.getString("name"), rows));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("keyWord", keyword);
		answer.put("data", data);
		return JSON.toJSONString(answer);
	}

	/**
	 * {"suggest": [titles of items and boards containing q]}.
	 */
	String suggest(String q) {
		Set<String> titles = new LinkedHashSet<String>();
		for (JSONObject item : mItems.values()) {
			if (item.getString("title").contains(q)) {
				titles.add(item.getString("title"));
			}
		}
		for (JSONObject board : mBoards.values()) {
			if (board.getString("title").contains(q)) {
				titles.add(board.getString("title"));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("suggest", titles);
		return JSON.toJSONString(answer);
	}

	/**
	 * Play, failure and download answers for a page URL the catalogue handed out (or for one of
	 * its media URLs): {"1","2","3"} media URLs, "" for a source that only has a web page, null for
	 * an unknown page.
	 */
	String playUrls(String pageUrl, boolean failure) {
		Matcher m = pageUrl == null ? null : PAGE_URL.matcher(pageUrl);
		if (m != null && !m.matches()) {
			m = MEDIA_URL.matcher(pageUrl);
		}
		if (m == null || !m.matches()) {
			return null;
		}
		int id = Integer.parseInt(m.group(1));
		String source = m.group(2);
		int episode = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (!hasEpisode(id, source, episode)) {
			return null;
		}
		String kind = mediaKind(source);
		if ("web".equals(kind)) {
			return "";
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		for (int resolution = 1; resolution <= 3; resolution++) {
			answer.put(String.valueOf(resolution),
					mediaUrl(id, source, episode, resolution, "expired".equals(kind) && !failure));
		}
		return JSON.toJSONString(answer);
	}

	/**
	 * A small page for a page URL (what the player's web view would show), null if unknown.
	 */
	String pageHtml(String pageUrl) {
		Matcher m = PAGE_URL.matcher(pageUrl);
		if (!m.matches()) {
			return null;
		}
		int id = Integer.parseInt(m.group(1));
		int episode = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (!hasEpisode(id, m.group(2), episode)) {
			return null;
		}
		JSONObject item = mItems.get(id);
		String title = item.getString("title")
				+ (episode > 0 ? " 第" + episode + (item.getIntValue("type") == 4 ? "期" : "集") : "");
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1></body></html>";
	}
}
