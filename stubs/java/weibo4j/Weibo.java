// Stand-in for weibo4j.Weibo of the Sina Weibo client library. The Weibo service cannot be reached,
// so this is a small in-memory service with only the calls the app makes. One store, guarded by
// STORE, is shared by all instances. An instance acts as the account of the user name and password
// set on it (basic auth; no PIN is handed out, so OAuth never signs anyone in). An unknown user name
// is signed up on its first call and then follows the four seed accounts; an empty user name or
// password, or a wrong password, is refused with WeiboException. Lists are newest first and a page
// past the end is empty.
package weibo4j;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

public class Weibo {
	private static final Object STORE = new Object();
	private static final Map<Integer, Account> sAccounts = new LinkedHashMap<Integer, Account>();
	/** Oldest first. */
	private static final List<Post> sPosts = new ArrayList<Post>();
	private static long sNextPostId = 3400000001L;
	private static final int EDITOR_ID = 1767991252;
	private static final int FAVORITES_PAGE_SIZE = 20;

	private static final int HOME = 0;
	private static final int MENTIONS = 1;
	private static final int BY_USER = 2;

	private static class Account {
		final int id;
		final String name;
		final String login;
		final String password;
		final boolean verified;
		/** Followers outside the store. */
		final int otherFollowers;
		final Set<Integer> friends = new LinkedHashSet<Integer>();
		/** Newest first. */
		final List<Long> favorites = new ArrayList<Long>();

		Account(int id, String name, String login, String password, boolean verified, int otherFollowers) {
			this.id = id;
			this.name = name;
			this.login = login;
			this.password = password;
			this.verified = verified;
			this.otherFollowers = otherFollowers;
		}
	}

	private static class Post {
		final long id;
		final int author;
		final long time;
		final String text;
		final String pic;
		final Post retweet;
		/** Newest first. */
		final List<Comment> comments = new ArrayList<Comment>();
		int rtCount;

		Post(long id, int author, long time, String text, String pic, Post retweet) {
			this.id = id;
			this.author = author;
			this.time = time;
			this.text = text;
			this.pic = pic;
			this.retweet = retweet;
		}
	}

	static {
		String[] names = {"头条速递", "科技前沿", "城市生活", "旅行笔记", "美食小记"};
		int[] followers = {1280000, 86000, 23000, 3200, 450};
		sAccounts.put(EDITOR_ID, new Account(EDITOR_ID, "新闻小编", null, null, true, 52000));
		for (int i = 0; i < names.length; i++) {
			sAccounts.put(1650000001 + i, new Account(1650000001 + i, names[i], null, null, i < 2, followers[i]));
		}
		sAccounts.get(1650000001).friends.add(1650000002);
		sAccounts.get(1650000001).friends.add(1650000003);
		sAccounts.get(1650000002).friends.add(1650000001);

		String[] texts = {
			"今日要闻：城市轨道交通新线路正式开通。",
			"新款手机发布，续航提升明显。",
			"周末天气晴好，适合出游。",
			"一家老字号小吃店的故事。",
			"春季养生小贴士，记得多喝水。",
			"本地图书馆延长开放时间。",
			"@科技前沿 你怎么看这次的发布会？",
			"山里的清晨，云海翻涌。",
			"收盘：三大指数小幅上涨。",
			"推荐一部值得一看的纪录片。",
			"@头条速递 求更多现场报道！",
			"新的一周，加油！"
		};
		int[] authors = {1650000001, 1650000002, 1650000003, 1650000004, 1650000005, EDITOR_ID};
		long now = System.currentTimeMillis();
		for (int i = 0; i < 48; i++) {
			String pic = i % 9 == 7 ? "http://img.weibo.example/pic/" + i + ".jpg" : null;
			Post retweet = i % 10 == 9 ? sPosts.get(i - 5) : null;
			if (retweet != null) {
				retweet.rtCount++;
			}
			addPost(authors[i % authors.length], now - (48 - i) * 37 * 60 * 1000L, texts[i % texts.length], pic, retweet);
		}
	}

	private String userId;
	private String password;

	/**
	 * The body is empty, so the consumer key and secret are dropped; the library keeps them to
	 * sign its OAuth requests.
	 */
	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
	}

	/**
	 * The token is made from System.nanoTime and callbackURL is ignored; the library instead asks
	 * the service for a request token.
	 */
	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		return new RequestToken(Long.toHexString(System.nanoTime()));
	}

	/** Never hands out a PIN: the caller falls back to the user name and password. */
	public String getPin(String authorizationURL, String requestToken, String userId, String password) throws WeiboException {
		return null;
	}

	/** No access token is ever issued, so a token signs nobody in. */
	public void setOAuthAccessToken(AccessToken accessToken) {
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public User verifyCredentials() throws WeiboException {
		synchronized (STORE) {
			return user(me());
		}
	}

	public User showUser(String id) throws WeiboException {
		synchronized (STORE) {
			me();
			return user(account(id));
		}
	}

	public User showUserByScreenName(String screenName) throws WeiboException {
		synchronized (STORE) {
			me();
			for (Account a : sAccounts.values()) {
				if (a.name.equals(screenName)) {
					return user(a);
				}
			}
			throw new WeiboException("用户不存在：" + screenName);
		}
	}

	public User createFriendship(String id) throws WeiboException {
		synchronized (STORE) {
			Account target = account(id);
			me().friends.add(target.id);
			return user(target);
		}
	}

	public User destroyFriendship(String id) throws WeiboException {
		synchronized (STORE) {
			Account target = account(id);
			me().friends.remove(target.id);
			return user(target);
		}
	}

	/** Whether userA follows userB. */
	public boolean existsFriendship(String userA, String userB) throws WeiboException {
		synchronized (STORE) {
			me();
			return account(userA).friends.contains(account(userB).id);
		}
	}

	/** The users that id follows, count at a time; cursor -1 starts, and 0 is past the end. */
	public UserWapper getFriendsStatuses(String id, long cursor, int count) throws WeiboException {
		synchronized (STORE) {
			me();
			List<Integer> ids = new ArrayList<Integer>(account(id).friends);
			int from = cursor < 0 ? 0 : (int) Math.min(cursor == 0 ? ids.size() : cursor, ids.size());
			int to = Math.min(from + count, ids.size());
			List<User> users = new ArrayList<User>();
			for (int uid : ids.subList(from, to)) {
				users.add(user(sAccounts.get(uid)));
			}
			return new UserWapper(users, to < ids.size() ? to : 0);
		}
	}

	/** Statuses by this account and by the accounts it follows. */
	public List<Status> getFriendsTimeline(Paging paging) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			return statuses(HOME, me, me, paging);
		}
	}

	/** Statuses that name this account as "@name". */
	public List<Status> getMentions(Paging paging) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			return statuses(MENTIONS, me, me, paging);
		}
	}

	public List<Status> getUserTimeline(String id, Paging paging) throws WeiboException {
		synchronized (STORE) {
			return statuses(BY_USER, me(), account(id), paging);
		}
	}

	public List<Status> getFavorites(int page) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			List<Status> list = new ArrayList<Status>();
			for (long id : page(me.favorites, page, FAVORITES_PAGE_SIZE)) {
				list.add(status(post(id), me));
			}
			return list;
		}
	}

	public Status createFavorite(long id) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			Post p = post(id);
			if (!me.favorites.contains(id)) {
				me.favorites.add(0, id);
			}
			return status(p, me);
		}
	}

	public Status destroyFavorite(long id) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			Post p = post(id);
			me.favorites.remove(Long.valueOf(id));
			return status(p, me);
		}
	}

	/** One Count per comma-separated status id, in order. */
	public List<Count> getCounts(String ids) throws WeiboException {
		synchronized (STORE) {
			me();
			List<Count> counts = new ArrayList<Count>();
			for (String id : ids.split(",")) {
				Post p = post(parseId(id.trim()));
				counts.add(new Count(p.comments.size(), p.rtCount));
			}
			return counts;
		}
	}

	public List<Comment> getComments(String id, Paging paging) throws WeiboException {
		synchronized (STORE) {
			me();
			return page(post(parseId(id)).comments, paging.getPage(), paging.getCount());
		}
	}

	/**
	 * cid is ignored, so every comment goes to the top of status id's own list; the library sends
	 * cid to the service as the comment being answered.
	 */
	public Comment updateComment(String comment, String id, String cid) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			Comment c = new Comment(new Date(), user(me), comment);
			post(parseId(id)).comments.add(0, c);
			return c;
		}
	}

	public Status updateStatus(String status) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			return status(addPost(me.id, System.currentTimeMillis(), status, null, null), me);
		}
	}

	/** Posts status as a forward of the status inReplyToStatusId, like repost. */
	public Status updateStatus(String status, long inReplyToStatusId) throws WeiboException {
		return repost(String.valueOf(inReplyToStatusId), status);
	}

	/** Forwards the original of sid: a repost of a repost forwards the root status. */
	public Status repost(String sid, String status) throws WeiboException {
		synchronized (STORE) {
			Account me = me();
			Post root = post(parseId(sid));
			if (root.retweet != null) {
				root = root.retweet;
			}
			root.rtCount++;
			String text = status == null || status.length() == 0 ? "转发微博" : status;
			return status(addPost(me.id, System.currentTimeMillis(), text, null, root), me);
		}
	}

	private Account me() throws WeiboException {
		if (userId == null || userId.length() == 0 || password == null || password.length() == 0) {
			throw new WeiboException("用户名或密码为空");
		}
		for (Account a : sAccounts.values()) {
			if (userId.equals(a.login)) {
				if (!password.equals(a.password)) {
					throw new WeiboException("用户名或密码错误");
				}
				return a;
			}
		}
		int id = 2000000000 + (userId.hashCode() & 0x7fffffff) % 100000000;
		while (sAccounts.containsKey(id)) {
			id++;
		}
		String name = userId.indexOf('@') > 0 ? userId.substring(0, userId.indexOf('@')) : userId;
		for (Account a : sAccounts.values()) {
			if (a.name.equals(name)) {
				name = name + id;
				break;
			}
		}
		Account a = new Account(id, name, userId, password, false, 0);
		sAccounts.put(id, a);
		for (int i = 1; i <= 4; i++) {
			a.friends.add(1650000000 + i);
		}
		addPost(EDITOR_ID, System.currentTimeMillis(), "@" + name + " 欢迎来到微博！", null, null);
		return a;
	}

	private static Post addPost(int author, long time, String text, String pic, Post retweet) {
		Post p = new Post(sNextPostId++, author, time, text, pic, retweet);
		sPosts.add(p);
		return p;
	}

	private static long parseId(String id) throws WeiboException {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			throw new WeiboException("无效的编号：" + id);
		}
	}

	private static Account account(String id) throws WeiboException {
		long uid = parseId(id);
		Account a = uid == (int) uid ? sAccounts.get((int) uid) : null;
		if (a == null) {
			throw new WeiboException("用户不存在：" + id);
		}
		return a;
	}

	private static Post post(long id) throws WeiboException {
		for (Post p : sPosts) {
			if (p.id == id) {
				return p;
			}
		}
		throw new WeiboException("微博不存在：" + id);
	}

	private static List<Status> statuses(int kind, Account me, Account who, Paging paging) {
		Pattern mention = Pattern.compile("@" + Pattern.quote(who.name) + "(?![\\w\\-\\u4e00-\\u9fa5])");
		List<Post> found = new ArrayList<Post>();
		for (int i = sPosts.size() - 1; i >= 0; i--) {
			Post p = sPosts.get(i);
			if (kind == HOME ? p.author == who.id || who.friends.contains(p.author)
					: kind == MENTIONS ? mention.matcher(p.text).find() : p.author == who.id) {
				found.add(p);
			}
		}
		List<Status> list = new ArrayList<Status>();
		for (Post p : page(found, paging.getPage(), paging.getCount())) {
			list.add(status(p, me));
		}
		return list;
	}

	private static <T> List<T> page(List<T> all, int page, int count) {
		int from = Math.min(Math.max(page - 1, 0) * count, all.size());
		return new ArrayList<T>(all.subList(from, Math.min(from + count, all.size())));
	}

	private static Status status(Post p, Account me) {
		return new Status(p.id, new Date(p.time), p.text, p.pic, user(sAccounts.get(p.author)),
				p.retweet == null ? null : status(p.retweet, me), me.favorites.contains(p.id));
	}

	private static User user(Account a) {
		int followers = a.otherFollowers;
		for (Account b : sAccounts.values()) {
			if (b.friends.contains(a.id)) {
				followers++;
			}
		}
		int statuses = 0;
		for (Post p : sPosts) {
			if (p.author == a.id) {
				statuses++;
			}
		}
		URL avatar;
		try {
			avatar = new URL("http://img.weibo.example/avatar/" + a.id + ".png");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		return new User(a.id, a.name, avatar, a.verified, followers, a.friends.size(), statuses, a.favorites.size());
	}
}
