// Stand-in for weibo4j.Status of the Sina Weibo client library (the Weibo service cannot be
// reached): a snapshot of one status as the in-memory service in Weibo answers it, with the
// favourite flag of the account that asked.
package weibo4j;

import java.util.Date;

public class Status {
	private final long id;
	private final Date createdAt;
	private final String text;
	private final String bmiddlePic;
	private final User user;
	private final Status retweetStatus;
	private final boolean favorited;

	Status(long id, Date createdAt, String text, String bmiddlePic, User user, Status retweetStatus,
			boolean favorited) {
		this.id = id;
		this.createdAt = createdAt;
		this.text = text;
		this.bmiddlePic = bmiddlePic;
		this.user = user;
		this.retweetStatus = retweetStatus;
		this.favorited = favorited;
	}

	public long getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getText() {
		return text;
	}

	public String getBmiddle_pic() {
		return bmiddlePic;
	}

	public User getUser() {
		return user;
	}

	public Status getRetweetStatus() {
		return retweetStatus;
	}

	public boolean isFavorited() {
		return favorited;
	}
}
