// Stand-in for weibo4j.UserWapper of the Sina Weibo client library (the Weibo service cannot be
// reached): one cursor page of users; the next cursor is 0 after the last page.
package weibo4j;

import java.util.List;

public class UserWapper {
	private final List<User> users;
	private final long nextCursor;

	UserWapper(List<User> users, long nextCursor) {
		this.users = users;
		this.nextCursor = nextCursor;
	}

	public List<User> getUsers() {
		return users;
	}

	public long getNextCursor() {
		return nextCursor;
	}
}
