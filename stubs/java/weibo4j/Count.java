// Stand-in for weibo4j.Count of the Sina Weibo client library (the Weibo service cannot be
// reached): the comment and repost counts of one status.
package weibo4j;

public class Count {
	private final long comments;
	private final long rt;

	Count(long comments, long rt) {
		this.comments = comments;
		this.rt = rt;
	}

	public long getComments() {
		return comments;
	}

	public long getRt() {
		return rt;
	}
}
