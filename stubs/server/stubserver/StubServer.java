// Stand-in for the app's own server, which cannot be had here. It keeps users, posts, comments,
// votes, collections, feedback and pictures in memory and answers the app's calls from them:
// POST <name> with a URL-encoded JSON body on port 10086, pictures, uploads and downloads on port 80.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
	static final int PAGE = 10;
	/** Words that make create_criticism and create_blog answer 463. */
	public static final List<String> WORDS = Arrays.asList("敏感词", "违禁", "badword");

	public static class User {
		public long uid;
		public String nickname, passwd, email, icon = "";
		public int gender, blogNum, criticism;
		/** open ids by platform: 1 sina, 2 qq, 3 qq home, 4 qq weibo */
		public final Map<Integer, String> openIds = new HashMap<Integer, String>();
		public final Set<Long> collected = new HashSet<Long>();

		public String binding() {
			StringBuilder sb = new StringBuilder("[");
			for (int type = 1; type <= 4; type++) {
				sb.append(type > 1 ? "," : "").append(openIds.containsKey(type) ? 1 : 0);
			}
			return sb.append("]").toString();
		}
	}

	public static class Post {
		public long bid, uid;
		public int favourite, boring, criticismNum, timestamp, blogType;
		public String title, content, image = "", video = "";
	}

	public static class Comment {
		public long cid, bid, uid;
		public int floor, favourite, boring, timestamp;
		public String content;
	}

	public final Map<Long, User> users = new HashMap<Long, User>();
	public final List<Post> posts = new ArrayList<Post>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<String> feedback = new ArrayList<String>();
	public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	/** Each call received: its name, and for the JSON calls the body. */
	public final List<String> calls = new ArrayList<String>();
	private long nextUid = 1, nextBid = 1, nextCid = 1, nextPicture = 1;
	private final int versionCode;
	private final String versionName;
	private final byte[] apk;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public StubServer(int versionCode, String versionName, byte[] apk) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.apk = apk;
	}

	/** Loads {"users":[...],"posts":[...],"comments":[...]} and every file of the pictures folder. */
	public StubServer load(File seed, File pictureDir) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		JSONArray list = data.optJSONArray("users");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			addUser(u.getString("nickname"), u.getString("passwd"), u.optString("email"));
		}
		list = data.optJSONArray("posts");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			Post post = addPost(p.getLong("uid"), p.getString("title"), p.getString("content"), p.optString("image"),
					p.getInt("blog_type"));
			post.favourite = p.optInt("favourite");
			post.boring = p.optInt("boring");
		}
		list = data.optJSONArray("comments");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			addComment(c.getLong("bid"), c.getLong("uid"), c.getString("content"));
		}
		File[] files = pictureDir == null ? null : pictureDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			pictures.put(files[i].getName(), Files.readAllBytes(files[i].toPath()));
		}
		return this;
	}

	public synchronized User addUser(String nickname, String passwd, String email) {
		User user = new User();
		user.uid = nextUid++;
		user.nickname = nickname;
		user.passwd = passwd;
		user.email = email;
		users.put(user.uid, user);
		return user;
	}

	public synchronized Post addPost(long uid, String title, String content, String image, int blogType) {
		Post post = new Post();
		post.bid = nextBid++;
		post.uid = uid;
		post.title = title;
		post.content = content;
		post.image = image;
		post.blogType = blogType;
		post.timestamp = (int) (System.currentTimeMillis() / 1000);
		posts.add(post);
		User user = users.get(uid);
		if (user != null) {
			user.blogNum++;
		}
		return post;
	}

	public synchronized Comment addComment(long bid, long uid, String content) {
		Post post = post(bid);
		Comment comment = new Comment();
		comment.cid = nextCid++;
		comment.bid = bid;
		comment.uid = uid;
		comment.content = content;
		comment.floor = ++post.criticismNum;
		comment.timestamp = (int) (System.currentTimeMillis() / 1000);
		comments.add(comment);
		User user = users.get(uid);
		if (user != null) {
			user.criticism++;
		}
		return comment;
	}

	public Post post(long bid) {
		for (Post post : posts) {
			if (post.bid == bid) {
				return post;
			}
		}
		return null;
	}

	public StubServer start(int... ports) throws IOException {
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body = readAll(exchange.getRequestBody());
		int status = 200;
		byte[] reply;
		try {
			synchronized (this) {
				if (name.startsWith("images/") || name.startsWith("downloads/")) {
					calls.add(name);
					reply = file(name);
				} else if (name.equals("upload")) {
					calls.add(name);
					reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8);
				} else {
					String text = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
					calls.add(name + " " + text);
					reply = call(name, new JSONObject(text)).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Status e) {
			status = e.status;
			reply = new byte[0];
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = new byte[0];
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static class Status extends RuntimeException {
		final int status;

		Status(int status) {
			super(String.valueOf(status));
			this.status = status;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private byte[] file(String name) {
		if (name.equals("downloads/version_360.ver")) {
			return ("{\"VCode\":" + versionCode + ",\"VName\":\"" + versionName + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		if (name.equals("downloads/kxfls_360.apk")) {
			return apk;
		}
		byte[] picture = null;
		if (name.startsWith("images/small/") || name.startsWith("images/big/")) {
			picture = pictures.get(name.substring(name.lastIndexOf('/') + 1));
		}
		if (picture == null) {
			throw new Status(404);
		}
		return picture;
	}

	/** Stores the file part of a multipart body and answers the name it is kept under. */
	private String upload(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		if (start < 4 || end < 0) {
			throw new Status(400);
		}
		String header = text.substring(text.indexOf(boundary), start);
		int dot = header.indexOf("filename=\"") < 0 ? -1 : header.lastIndexOf('.');
		String ext = dot < 0 ? "" : header.substring(dot, header.indexOf('"', dot));
		String stored = "upload" + (nextPicture++) + ext;
		pictures.put(stored, Arrays.copyOfRange(body, start, end));
		return stored;
	}

	private static boolean sensitive(String... texts) {
		for (String text : texts) {
			for (String word : WORDS) {
				if (text.contains(word)) {
					return true;
				}
			}
		}
		return false;
	}

	private String call(String name, JSONObject req) throws JSONException {
		switch (name) {
		case "get_channel": {
			int channel = req.getInt("channel_id");
			List<Post> list = new ArrayList<Post>();
			for (Post post : posts) {
				if (channel == 4 || post.blogType == channel) {
					list.add(post);
				}
			}
			return page(list, req.optInt("channel_kind", 1) == 2, req);
		}
		case "get_blog_history": {
			List<Post> list = new ArrayList<Post>();
			for (Post post : posts) {
				if (post.uid == req.getLong("uid")) {
					list.add(post);
				}
			}
			return page(list, false, req);
		}
		case "get_collect_blog": {
			User user = users.get(req.getLong("uid"));
			List<Post> list = new ArrayList<Post>();
			for (Post post : posts) {
				if (user != null && user.collected.contains(post.bid)) {
					list.add(post);
				}
			}
			return page(list, false, req);
		}
		case "fb": {
			// fb 1 adds one to favourite; fb 0 lowers boring by one, as the app shows a down vote.
			int up = req.getInt("fb");
			if (req.getInt("target") == 1) {
				Post post = post(req.getLong("target_id"));
				if (post == null) {
					throw new Status(400);
				}
				post.favourite += up;
				post.boring -= 1 - up;
				return new JSONObject().put("favourite", post.favourite).put("boring", post.boring).toString();
			}
			Comment comment = comment(req.getLong("target_id"));
			comment.favourite += up;
			comment.boring -= 1 - up;
			return new JSONObject().put("favourite", comment.favourite).put("boring", comment.boring).toString();
		}
		case "collect": {
			User user = user(req.getLong("uid"));
			if (post(req.getLong("target_id")) == null) {
				throw new Status(400);
			}
			if (!user.collected.add(req.getLong("target_id"))) {
				throw new Status(464);
			}
			return new JSONObject().put("target_id", req.getLong("target_id")).toString();
		}
		case "create_criticism": {
			String content = req.getString("content");
			if (sensitive(content)) {
				throw new Status(463);
			}
			if (post(req.getLong("bid")) == null) {
				throw new Status(400);
			}
			return new JSONObject().put("cid", addComment(req.getLong("bid"), req.getLong("uid"), content).cid).toString();
		}
		case "get_criticism": {
			// Floor 0 (no anchor): up to ten from the first, whatever up_down says, as bid 0 in get_channel.
			// Else up_down 0: up to ten after the anchor's floor; 1: the ten just before it. In floor order.
			int floor = req.optInt("floor", 0);
			boolean before = floor > 0 && req.optInt("up_down") == 1;
			List<Comment> list = new ArrayList<Comment>();
			for (Comment comment : comments) {
				if (comment.bid == req.getLong("bid") && (before ? comment.floor < floor : comment.floor > floor)) {
					list.add(comment);
				}
			}
			list.sort(Comparator.comparingInt(c -> c.floor));
			JSONArray array = new JSONArray();
			for (int i = before ? Math.max(0, list.size() - PAGE) : 0; i < list.size() && array.length() < PAGE; i++) {
				array.put(json(list.get(i)));
			}
			return array.length() == 0 ? "" : array.toString();
		}
		case "create_blog": {
			if (sensitive(req.getString("title"), req.getString("content"))) {
				throw new Status(463);
			}
			user(req.getLong("uid"));
			Post post = addPost(req.getLong("uid"), req.getString("title"), req.getString("content"),
					req.optString("image"), req.getInt("blog_type"));
			post.video = req.optString("video");
			return new JSONObject().put("bid", post.bid).toString();
		}
		case "create_user": {
			int type = req.getInt("create_type");
			String nickname = req.getString("nickname");
			if (type == 0) {
				String email = req.getString("email");
				for (User user : users.values()) {
					if (user.nickname.equals(nickname) || (!email.equals("") && email.equals(user.email))) {
						throw new Status(400);
					}
				}
				return new JSONObject().put("uid", addUser(nickname, req.getString("passwd"), email).uid).toString();
			}
			User user = addUser(nickname, null, "");
			user.openIds.put(type, req.getString("open_id"));
			return new JSONObject().put("uid", user.uid).toString();
		}
		case "login": {
			for (User user : users.values()) {
				if (user.nickname.equals(req.getString("nickname")) && req.getString("passwd").equals(user.passwd)) {
					return new JSONObject().put("uid", user.uid).put("nickname", user.nickname).put("icon", user.icon)
							.put("gender", user.gender).put("email", user.email).put("blog_num", user.blogNum)
							.put("criticism", user.criticism).put("open_platform_binding", user.binding()).toString();
				}
			}
			throw new Status(400);
		}
		case "open_login": {
			User user = byOpenId(req.getInt("open_platform_type"), req.getString("open_id"));
			return new JSONObject().put("uid", user == null ? 0 : user.uid).put("blog_num", user == null ? 0 : user.blogNum)
					.put("criticism", user == null ? 0 : user.criticism)
					.put("open_platform_binding", user == null ? "[0,0,0,0]" : user.binding()).toString();
		}
		case "open_binding": {
			User user = users.get(req.getLong("uid"));
			int type = req.getInt("open_platform_type");
			User owner = byOpenId(type, req.getString("open_id"));
			int reason = user == null ? 1 : owner != null && owner != user ? 2 : 0;
			if (reason == 0) {
				user.openIds.put(type, req.getString("open_id"));
			}
			return new JSONObject().put("is_binding_successful", reason == 0 ? 1 : 0).put("failed_reason", reason)
					.put("open_platform_binding", user == null ? "[0,0,0,0]" : user.binding()).toString();
		}
		case "user_feedback":
			feedback.add(req.getLong("uid") + ":" + req.getString("content"));
			return "{}";
		default:
			throw new Status(404);
		}
	}

	private User user(long uid) {
		User user = users.get(uid);
		if (user == null) {
			throw new Status(400);
		}
		return user;
	}

	private Comment comment(long cid) {
		for (Comment comment : comments) {
			if (comment.cid == cid) {
				return comment;
			}
		}
		throw new Status(400);
	}

	private User byOpenId(int type, String openId) {
		for (User user : users.values()) {
			if (openId.equals(user.openIds.get(type))) {
				return user;
			}
		}
		return null;
	}

	/** A page of up to ten posts: from the top for bid 0, else newer (up_down 0) or older (1) than bid. */
	private String page(List<Post> list, boolean hottest, JSONObject req) throws JSONException {
		Comparator<Post> order = Comparator.comparingLong((Post p) -> -p.bid);
		if (hottest) {
			order = Comparator.comparingInt((Post p) -> -p.favourite).thenComparing(order);
		}
		list.sort(order);
		long bid = req.optLong("bid");
		int from = 0, to = Math.min(PAGE, list.size());
		if (bid != 0) {
			int anchor = 0;
			while (anchor < list.size() && list.get(anchor).bid != bid) {
				anchor++;
			}
			if (req.optInt("up_down") == 0) {
				from = Math.max(0, anchor - PAGE);
				to = Math.min(anchor, list.size());
			} else {
				from = Math.min(anchor + 1, list.size());
				to = Math.min(from + PAGE, list.size());
			}
		}
		JSONArray array = new JSONArray();
		for (Post post : list.subList(from, to)) {
			array.put(json(post));
		}
		return array.length() == 0 ? "" : array.toString();
	}

	private JSONObject json(Post post) throws JSONException {
		User user = users.get(post.uid);
		return new JSONObject().put("bid", post.bid).put("uid", post.uid).put("nickname", user == null ? "" : user.nickname)
				.put("icon", user == null ? "" : user.icon).put("gender", user == null ? 0 : user.gender)
				.put("favourite", post.favourite).put("boring", post.boring).put("title", post.title)
				.put("content", post.content).put("image", post.image).put("video", post.video)
				.put("criticism_num", post.criticismNum).put("create_timestamp", post.timestamp)
				.put("blog_type", post.blogType);
	}

	private JSONObject json(Comment comment) throws JSONException {
		User user = users.get(comment.uid);
		return new JSONObject().put("cid", comment.cid).put("bid", comment.bid).put("floor", comment.floor)
				.put("content", comment.content).put("uid", comment.uid).put("nickname", user == null ? "" : user.nickname)
				.put("icon", user == null ? "" : user.icon).put("gender", user == null ? 0 : user.gender)
				.put("favourite", comment.favourite).put("boring", comment.boring)
				.put("create_timestamp", comment.timestamp);
	}
}
