/*
 * Holds one record as an ordered map of string keys to string values, with typed getters that
 * convert on read and fixed-key accessors for the fields the app uses. Most conversion failures
 * fall back to a sentinel instead of throwing: -1 for ints, 0 for floats, the current time for
 * dates. An item can instead be a sort-section marker carrying only a letter and an empty map.
 */
package tv.velrevel.parse;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.velrevel.util.Utils;

public class DataItem {
	/**
	 * LinkedHashMap keeps keys in the order the source map iterated them.
	 */
	private Map<String, String> mMap = new LinkedHashMap<String, String>();

	private String mLetter;
	/**
	 * True only for items made by the letter constructor; setLetter alone does not change it.
	 */
	private boolean mIsSortSectction;

	public DataItem() {

	}

	public DataItem(String letter) {
		this.mLetter = letter;
		this.mIsSortSectction = true;
	}

	/**
	 * Entries are copied, so later changes to the source map do not affect this item; a null map
	 * gives an empty item.
	 */
	public DataItem(Map<String, String> map) {
		if (map != null) {
			this.mMap.putAll(map);
		}
	}

	public void put(String key, String value) {
		mMap.put(key, value);
	}

	/**
	 * Numbers are stored as decimal strings, e.g. put("total", 42) stores "42", which getInt reads
	 * back as 42.
	 */
	public void put(String key, int value) {
		mMap.put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		mMap.put(key, String.valueOf(value));
	}

	/**
	 * Returns the live backing map, so edits made through it change this item.
	 */
	public Map<String, String> getDataMap() {
		return mMap;
	}

	/**
	 * Missing, empty and non-numeric values all give -1, so -1 cannot be told apart from a stored
	 * "-1".
	 */
	public int getInt(String key) {
		String value = mMap.get(key);
		if (value == null || value.length() == 0) {
			return -1;
		}
		int i = -1;
		try {
			i = Integer.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Expects a yyyy-MM-dd string; a missing or empty value, or one whose parse throws, gives the
	 * current time instead.
	 */
	public Date getDate(String key) {

		String value = mMap.get(key);
		if (value != null && value.length() != 0) {
			try {
				return Utils.stringtoDate(value, "yyyy-MM-dd");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Date();
	}

	public float getFloat(String key) {

		String value = mMap.get(key);
		if (value == null || value.length() == 0) {
			return 0;
		}
		float f = 0;
		try {
			f = Float.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Unlike getInt, only a missing key gives -1; an empty or non-numeric value throws
	 * NumberFormatException.
	 */
	public long getLong(String key) {
		long i = -1;
		String value = mMap.get(key);
		if (value == null) {
			return i;
		}
		return Long.valueOf(value);
	}

	public String getString(String key) {
		return mMap.get(key);
	}

	/***********************************************************
	 * 
	 * 基础数据
	 * 
	 ***********************************************************/
	/**
	 * 获取图片资源
	 * 
	 * @return 返回图片索引
	 */
	public int getImage() {
		// Goes through getInt, so an image value that is not a whole number, such as a URL, yields
		// -1; getImageStr returns the raw string.
		return getInt("image");
	}

	public String getImageStr() {
		return getString("image");
	}

	public String getDateStr() {
		return getString("date");
	}

	/** 获取数据ID */
	public int getIdInt() {
		return getInt("id");
	}

	public long getIdLong() {
		return getLong("id");
	}

	public String getSecondText() {
		return getString("secondText");
	}

	public String getText() {
		return getString("text");
	}

	public String getName() {
		return getString("name");
	}

	public String getImageUrl() {
		return getString("imageURL");
	}

	public String getSmallImage() {
		return getString("small_img");
	}

	public String getTitle() {
		return getString("title");
	}

	public String getTag() {
		return getString("tag");
	}

	public int getType() {
		return getInt("type");
	}

	public int getVideoType() {
		return getInt("videoType");
	}

	public String getHostList() {
		return getString("host_list");
	}

	public String getActorList() {
		return getString("actor_list");
	}

	public String getGenreList() {
		return getString("genre_list");
	}

	public String getUrls() {
		return getString("urls");
	}

	public String getSeriesList() {
		return getString("seriesList");
	}

	public String getSubItemUrlList() {
		return getString("subitem_url_list");
	}

	public String getSuggest() {
		return getString("suggest");
	}

	public String getDirectorList() {
		return getString("director_list");
	}

	public String getInfo() {
		return getString("info");
	}

	public String getIntro() {
		return getString("intro");
	}

	public int getYear() {
		return getInt("year");
	}

	public String getTypeList() {
		return getString("typeList");
	}

	public String getTitleList() {
		return getString("titleList");
	}

	public String getSecondTitleList() {
		return getString("secondTitleList");
	}

	public String getImageUrlList() {
		return getString("imageURLList");
	}

	public String getURLList() {
		return getString("URLList");
	}

	public int getBoardType() {
		return getInt("boardType");
	}

	/**
	 * Only a stored "1" counts as true; a missing key reads as -1 and so as false.
	 */
	public boolean isGroup() {
		return getInt("group") == 1;
	}

	public void setLetter(String letter) {
		mLetter = letter;
	}

	public String getLetter() {
		return mLetter;
	}

	public boolean isSortSection() {
		return mIsSortSectction;
	}

	/**
	 * Keys are case-sensitive: this reads "URL", while getPlayUrl and getIdentityUrl both read
	 * "url".
	 */
	public String getUrl() {
		return getString("URL");
	}

	public String getPlayUrl() {
		return getString("url");
	}

	public String getSources() {
		return getString("sources");
	}

	public String getSource() {
		return getString("source");
	}

	public String getValue() {
		return getString("value");
	}

	public String getIdentityUrl() {
		return getString("url");
	}

	public String getCache() {
		return getString("cache");
	}

	public int getResult() {
		return getInt("result");
	}

	public String getDownloadUrl() {
		return getString("download_url");
	}

	public String getSiteUrl() {
		return getString("siteURL");
	}

	public int getDownloadLength() {
		return getInt("downloadLength");
	}

	public int getTotalLength() {
		return getInt("totalLength");
	}

	public int getTotal() {
		return getInt("total");
	}

	public int getSerial() {
		return getInt("serial");
	}

	/**
	 * Returns 0 when the score is missing, empty or unparsable.
	 */
	public float getScore() {
		return getFloat("score");
	}

	public int getState() {
		return getInt("state");
	}

	public long getDownloadId() {
		return getLong("downloadId");
	}

	public long getVisitDate() {
		return getLong("visitDate");
	}

	public long getBoardId() {
		return getLong("boardId");
	}

	public String getBoards() {
		return getString("boards");
	}

	public boolean isTips() {
		return getInt("isTips") == 1;
	}

	public String getNormalPlayUrl() {
		return getString("normal");
	}

}
