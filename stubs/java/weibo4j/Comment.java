// Stand-in for weibo4j.Comment of the Sina Weibo client library (the Weibo service cannot be
// reached): one comment on a status, as the in-memory service in Weibo answers it.
package weibo4j;

import java.util.Date;

public class Comment {
	private final Date createdAt;
	private final User user;
	private final String text;

	Comment(Date createdAt, User user, String text) {
		this.createdAt = createdAt;
		this.user = user;
		this.text = text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public User getUser() {
		return user;
	}

	public String getText() {
		return text;
	}
}
