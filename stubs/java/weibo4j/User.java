// Stand-in for weibo4j.User of the Sina Weibo client library (the Weibo service cannot be reached):
// a snapshot of one account as the in-memory service in Weibo answers it.
package weibo4j;

import java.net.URL;

public class User {
	private final int id;
	private final String name;
	private final URL profileImageURL;
	private final boolean verified;
	private final int followersCount;
	private final int friendsCount;
	private final int statusesCount;
	private final int favouritesCount;

	User(int id, String name, URL profileImageURL, boolean verified, int followersCount,
			int friendsCount, int statusesCount, int favouritesCount) {
		this.id = id;
		this.name = name;
		this.profileImageURL = profileImageURL;
		this.verified = verified;
		this.followersCount = followersCount;
		this.friendsCount = friendsCount;
		this.statusesCount = statusesCount;
		this.favouritesCount = favouritesCount;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public URL getProfileImageURL() {
		return profileImageURL;
	}

	public boolean isVerified() {
		return verified;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public int getFavouritesCount() {
		return favouritesCount;
	}
}
