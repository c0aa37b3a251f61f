// Stand-in for the app's content server (dispatch.example and content.example, which stubs/hosts
// maps to 127.0.0.1): an in-process HTTP server on port 80 of that address, answering from catalog.json.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {
	public static final String COMMAND_URL = Catalog.HOST + "/video/command";

	/**
	 * The running server and what it kept live in the system properties, so that a copy of this
	 * class loaded by another class loader (each Robolectric sandbox has one) finds the server
	 * already bound to port 80 and reads the same records.
	 */
	private static final String STATE_KEY = "stub.server.ContentServer.state";

	private static final Pattern BOARD_PATH = Pattern.compile("^/board/(list|tag)/android/(\\d+)/(\\d*)$");
	private static final Pattern ITEM_PATH = Pattern.compile("^/video/item/android/(\\d+)/$");
	private static final Pattern SOURCE_PATH = Pattern.compile("^/video/source/android/(\\d+)/([a-z0-9]+)$");
	private static final Pattern MEDIA_PATH = Pattern.compile("^/media/(\\d+)/([a-z0-9]+)/(\\d+)/([123])(\\.mp4|\\.m3u8|/(\\d+)\\.ts)$");
	private static final Pattern IMAGE_PATH = Pattern.compile("^/img/(\\d+)\\.png$");
	private static final int SEGMENTS = 4;

	private static ContentServer sInstance;

	private Map<String, Object> mState;
	private Catalog mCatalog;

	private ContentServer(Map<String, Object> state) throws IOException {
		mState = state;
		mCatalog = Catalog.load();
	}

	@SuppressWarnings("unchecked")
	public static synchronized ContentServer start() {
		synchronized (System.getProperties()) {
			Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE_KEY);
			if (sInstance != null && sInstance.mState == state) {
				return sInstance;
			}
			try {
				if (state == null) {
					state = new ConcurrentHashMap<String, Object>();
					state.put("feedbacks", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
					state.put("reports", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
					state.put("failures", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
					state.put("userIds", new ConcurrentHashMap<String, Long>());
					state.put("nextUserId", new AtomicLong(10001));
					sInstance = new ContentServer(state);

					final ExecutorService executor = Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "content-server");
						t.setDaemon(true);
						return t;
					});
					HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("content.example"), 80), 50);
					server.createContext("/", sInstance::handle);
					server.setExecutor(executor);
					server.start();
					state.put("server", server);
					state.put("executor", executor);
					System.getProperties().put(STATE_KEY, state);
				} else {
					sInstance = new ContentServer(state);
				}
			} catch (IOException e) {
				throw new IllegalStateException("content server: " + e, e);
			}
			return sInstance;
		}
	}

	public static synchronized void stop() {
		synchronized (System.getProperties()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> state = (Map<String, Object>) System.getProperties().remove(STATE_KEY);
			if (state != null) {
				((HttpServer) state.get("server")).stop(0);
				((ExecutorService) state.get("executor")).shutdownNow();
			}
			sInstance = null;
		}
	}

	/***********************************************************
	 * What the server was sent
	 ***********************************************************/

	/**
	 * Each /user/feedback/android call: user_id, content, version.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getFeedbacks() {
		List<Map<String, String>> list = (List<Map<String, String>>) mState.get("feedbacks");
		synchronized (list) {
			return new ArrayList<Map<String, String>>(list);
		}
	}

	/**
	 * Each cmd=report call: id, category, title, url, content.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getReports() {
		List<Map<String, String>> list = (List<Map<String, String>>) mState.get("reports");
		synchronized (list) {
			return new ArrayList<Map<String, String>>(list);
		}
	}

	/**
	 * Each /play/failure/ call: its query (type, id, source, url, offset, user_id).
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getFailures() {
		List<Map<String, String>> list = (List<Map<String, String>>) mState.get("failures");
		synchronized (list) {
			return new ArrayList<Map<String, String>>(list);
		}
	}

	/**
	 * Device token -> the user id handed out for it.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Long> getUserIds() {
		return new LinkedHashMap<String, Long>((Map<String, Long>) mState.get("userIds"));
	}

	/***********************************************************
	 * Requests
	 ***********************************************************/

	private static Map<String, String> parseForm(String raw, Map<String, String> into) {
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return into;
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>());
			parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

			if ("dispatch.example".equalsIgnoreCase(host)) {
				if (path.equals("/video/dispatch") && "getDomain".equals(params.get("cmd"))) {
					send(exchange, 200, "text/plain; charset=utf-8", COMMAND_URL.getBytes(StandardCharsets.UTF_8));
				} else {
					notFound(exchange);
				}
			} else if ("content.example".equalsIgnoreCase(host)) {
				Matcher media = MEDIA_PATH.matcher(path);
				Matcher image = IMAGE_PATH.matcher(path);
				if (media.matches()) {
					media(exchange, path, media);
				} else if (image.matches() && mCatalog.hasId(Integer.parseInt(image.group(1)))) {
					send(exchange, 200, "image/png", png(Integer.parseInt(image.group(1))));
				} else if (path.startsWith("/video/page/")) {
					text(exchange, "text/html; charset=utf-8", mCatalog.pageHtml(Catalog.HOST + path));
				} else {
					text(exchange, "application/json; charset=utf-8", answer(path, params));
				}
			} else {
				notFound(exchange);
			}
		} catch (RuntimeException e) {
			// a fault of the stand-in itself; a client hanging up is an IOException and only ends
			// the exchange
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/**
	 * The JSON answer for a content.example path, or null for an unknown one.
	 */
	@SuppressWarnings("unchecked")
	private String answer(String path, Map<String, String> params) {
		Matcher m;
		if (path.equals("/video/command")) {
			String cmd = params.get("cmd");
			if ("getPageInfo".equals(cmd)) {
				return mCatalog.pageInfo(parseInt(params.get("id"), -1), parseInt(params.get("page"), 1));
			} else if ("search1_2".equals(cmd)) {
				return mCatalog.searchBoards(params.getOrDefault("keyWord", ""));
			} else if ("report".equals(cmd)) {
				Map<String, String> report = new LinkedHashMap<String, String>();
				for (String key : new String[] { "id", "category", "title", "url", "content" }) {
					report.put(key, params.get(key));
				}
				List<Map<String, String>> reports = (List<Map<String, String>>) mState.get("reports");
				reports.add(report);
				return result(reports.size());
			}
			return null;
		} else if (path.equals("/board/main/android/1")) {
			return mCatalog.allBoards();
		} else if (path.equals("/board/suggest/android/")) {
			return mCatalog.suggestBoards();
		} else if ((m = BOARD_PATH.matcher(path)).matches()) {
			int page = m.group(3).length() == 0 ? 1 : parseInt(m.group(3), -1);
			int id = Integer.parseInt(m.group(2));
			return m.group(1).equals("list") ? mCatalog.boardPage(id, page) : mCatalog.tagPage(id, page);
		} else if ((m = ITEM_PATH.matcher(path)).matches()) {
			return mCatalog.item(Integer.parseInt(m.group(1)));
		} else if ((m = SOURCE_PATH.matcher(path)).matches()) {
			return mCatalog.sourceList(Integer.parseInt(m.group(1)), m.group(2));
		} else if (path.equals("/search/all/android/")) {
			return mCatalog.searchAll(params.getOrDefault("q", ""));
		} else if (path.equals("/suggest/android")) {
			return mCatalog.suggest(params.getOrDefault("q", ""));
		} else if (path.equals("/play/") || path.equals("/play/download/")) {
			return mCatalog.playUrls(params.get("url"), false);
		} else if (path.equals("/play/failure/")) {
			((List<Map<String, String>>) mState.get("failures")).add(params);
			return mCatalog.playUrls(params.get("url"), true);
		} else if (path.equals("/user/paid/android/check")) {
			Map<String, String> answer = new LinkedHashMap<String, String>();
			answer.put("user_id", params.get("user_id"));
			answer.put("paid", "false");
			return JSON.toJSONString(answer);
		} else if (path.equals("/user/feedback/android")) {
			Map<String, String> feedback = new LinkedHashMap<String, String>();
			for (String key : new String[] { "user_id", "content", "version" }) {
				feedback.put(key, params.get(key));
			}
			List<Map<String, String>> feedbacks = (List<Map<String, String>>) mState.get("feedbacks");
			feedbacks.add(feedback);
			return result(feedbacks.size());
		} else if (path.equals("/user/device_token/android") && params.containsKey("token")) {
			Map<String, Long> userIds = (Map<String, Long>) mState.get("userIds");
			long userId = userIds.computeIfAbsent(params.get("token"),
					k -> ((AtomicLong) mState.get("nextUserId")).getAndIncrement());
			Map<String, String> answer = new LinkedHashMap<String, String>();
			answer.put("user_id", String.valueOf(userId));
			return JSON.toJSONString(answer);
		}
		return null;
	}

	private static String result(int count) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("result", "1");
		answer.put("count", String.valueOf(count));
		return JSON.toJSONString(answer);
	}

	/***********************************************************
	 * Media
	 ***********************************************************/

	/**
	 * Byte i of a media file; the seed comes from its path.
	 */
	public static byte mediaByte(String path, long i) {
		return (byte) ((i * 31 + (path.hashCode() & 0xff)) & 0xff);
	}

	/**
	 * Length of a media file, from its path: about 64 KB per resolution step for a film, 16 KB
	 * and up for a playlist segment.
	 */
	public static int mediaLength(String path) {
		int hash = path.hashCode() >>> 8;
		if (path.endsWith(".ts")) {
			return 16384 + (hash & 0x1fff);
		}
		int resolution = path.charAt(path.lastIndexOf('/') + 1) - '0';
		return 65536 * resolution + (hash & 0x3fff);
	}

	private void media(HttpExchange exchange, String path, Matcher m) throws IOException {
		int id = Integer.parseInt(m.group(1));
		String source = m.group(2);
		String kind = mCatalog.mediaKind(source);
		String ext = m.group(5);
		boolean file = "mp4".equals(kind) || "expired".equals(kind);
		boolean valid = mCatalog.hasEpisode(id, source, Integer.parseInt(m.group(3)))
				&& (ext.equals(".mp4") ? file : "m3u8".equals(kind))
				&& (m.group(6) == null || Integer.parseInt(m.group(6)) < SEGMENTS);
		if (!valid) {
			notFound(exchange);
			return;
		}
		if (ext.equals(".m3u8")) {
			String base = Catalog.HOST + path.substring(0, path.length() - ".m3u8".length());
			StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < SEGMENTS; i++) {
				sb.append("#EXTINF:10,\n").append(base).append("/").append(i).append(".ts\n");
			}
			sb.append("#EXT-X-ENDLIST\n");
			send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}

		int length = mediaLength(path);
		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String[] bounds = range.substring("bytes=".length()).trim().split("-", -1);
			if (bounds[0].isEmpty()) {
				start = Math.max(0, length - Long.parseLong(bounds[1]));
			} else {
				start = Long.parseLong(bounds[0]);
				if (!bounds[1].isEmpty()) {
					end = Math.min(end, Long.parseLong(bounds[1]));
				}
			}
			if (start >= length || start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ts") ? "video/mp2t" : "video/mp4");
		long count = end - start + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, count);
		OutputStream os = exchange.getResponseBody();
		byte[] buffer = new byte[8192];
		long pos = start;
		while (pos <= end) {
			int n = (int) Math.min(buffer.length, end - pos + 1);
			for (int i = 0; i < n; i++) {
				buffer[i] = mediaByte(path, pos + i);
			}
			os.write(buffer, 0, n);
			pos += n;
		}
		os.close();
	}

	/**
	 * A 16x16 PNG of one colour picked from the id.
	 */
	private static byte[] png(int id) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 37 % 360) / 360f, 0.5f, 0.8f);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/***********************************************************
	 * Responses
	 ***********************************************************/

	private static void text(HttpExchange exchange, String contentType, String body) throws IOException {
		if (body == null) {
			notFound(exchange);
		} else {
			send(exchange, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		// an empty body (a play answer without URLs) still goes out with Content-Length: 0
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
	}
}
