// Stand-in for weibo4j.Paging of the Sina Weibo client library (the Weibo service cannot be
// reached): a 1-based page number and a page size.
package weibo4j;

public class Paging {
	private int page;
	private final int count;

	public Paging(int page, int count) {
		this.page = page;
		this.count = count;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getCount() {
		return count;
	}
}
