package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.i9i8.provider.Nanopage;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Paging;
import weibo4j.Status;
import weibo4j.Weibo;

/**
 * The Weibo part run from the app's start on the in-memory Weibo stand-in. Its store lives as long
 * as the JVM, so each test signs up accounts of its own. The hub's tabs are opened from their tab
 * intents, as Robolectric's TabHost does not start them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboJobsTest {
	private Activity mGrid;

	@Before
	public void freshProcess() throws Exception {
		// What a new process would hold: no shared client, no in-memory mutes.
		SinaWeiboActivity.loadWeiboAccount(RuntimeEnvironment.getApplication());
		MuteUserHelper.permanentMuteUsers.clear();
		mGrid = StartApp.launch();
	}

	@Test
	public void bindFromCatalogueOpensHubWithTimelinesAndMyInfo() throws Exception {
		assertEquals(5, grid().getAdapter().getCount());
		Activity bind = catalogueBind();
		bind.findViewById(R.id.register_btn).performClick();
		assertTrue(next().getDataString().startsWith("http://3g.sina.com.cn/prog/wapsite/sso/register.php"));
		((EditText) bind.findViewById(R.id.weibo_user_edit)).setText("hub@mail.example");
		bind.findViewById(R.id.ok_btn).performClick();
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("用户名或密码错误"));

		assertTrue(bind(bind, "hub@mail.example", "pw"));
		Activity hub = open(next());
		assertEquals(0xffffffff, ((ColorDrawable) ((TabActivity) hub).getTabHost().getBackground()).getColor());
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		assertEquals(1, row(home, "@hub 欢迎来到微博！"));
		assertEquals(27, home.getCount());
		click(home, 26);
		waitFor(() -> home.getCount() > 27);
		assertTrue(home.getCount() > 40);

		ListView mentions = (ListView) tab(hub, R.id.tab_radiogroup_btn_metions).findViewById(R.id.headlines);
		assertEquals(1, row(mentions, "@hub 欢迎来到微博！"));
		Activity me = tab(hub, R.id.tab_radiogroup_btn_my_info);
		assertTrue(waitText(me, "关注 5").contains("hub"));
		ListView muted = (ListView) tab(hub, R.id.tab_radisogroup_btn_muted_users).findViewById(R.id.headlines);
		assertEquals(1, muted.getCount());
		assertEquals(6, grid().getAdapter().getCount());
	}

	@Test
	public void gridChangesAccountThenRemovesIt() throws Exception {
		hub("first");
		waitFor(() -> grid().getAdapter().getCount() == 6);
		mGrid.onContextItemSelected(new RoboMenuItem(1));
		Activity bind = open(next());
		assertTrue(text(bind.getWindow().getDecorView()).contains("已绑定账号：first"));
		assertFalse(bind(bind, "first@mail.example", "wrong"));

		assertTrue(bind(bind, "second@mail.example", "pw"));
		Activity hub = open(next());
		row((ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines), "@second 欢迎");
		assertTrue(waitText(tab(hub, R.id.tab_radiogroup_btn_my_info), "关注 5").contains("second"));

		mGrid.onContextItemSelected(new RoboMenuItem(3));
		assertEquals(5, grid().getAdapter().getCount());
		// With no account left, the write screen asks for one and then publishes with it.
		Activity write = open(shareArticle());
		Intent asked = next();
		assertEquals(BindWeiboActivity.class.getName(), asked.getComponent().getClassName());
		assertTrue(bind(open(asked), "second@mail.example", "pw"));
		shadowOf(write).receiveResult(asked, Activity.RESULT_OK, null);
		write.findViewById(R.id.publish_btn).performClick();
		assertEquals("正在发布…", ShadowToast.getTextOfLatestToast());
		assertEquals(6, grid().getAdapter().getCount());
		waitFor(() -> false);
		Weibo second = account("second@mail.example");
		String id = String.valueOf(second.verifyCredentials().getId());
		assertTrue(second.getUserTimeline(id, new Paging(1, 1)).get(0).getText().startsWith("New phone announced"));
	}

	@Test
	public void statusIsReadFavouritedCommentedRepostedAndShared() throws Exception {
		Weibo fan = account("fan@mail.example");
		fan.verifyCredentials();
		Activity hub = hub("reader");
		long welcome = fan.getUserTimeline("1767991252", new Paging(1, 1)).get(0).getId();
		for (int i = 1; i <= 27; i++)
			fan.updateComment("评论" + i, String.valueOf(welcome), null);
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		// A favourite the service refuses is undone on the button and not kept in the stored timeline.
		Weibo client = SinaWeiboActivity.mWeibo;
		SinaWeiboActivity.mWeibo = new Weibo();
		click(home, row(home, "@reader 欢迎来到微博！"));
		Activity refused = open(next());
		SinaWeiboActivity.mWeibo = client;
		refused.findViewById(R.id.weibo_fav).performClick();
		waitFor(() -> !shadowOf(refused).getResultIntent().getBooleanExtra("is_favorited", true));
		Cursor stored = RuntimeEnvironment.getApplication().getContentResolver().query(Nanopage.WeiboStatus.CONTENT_URI,
				new String[] {"is_favorited"}, "status_id = ?", new String[] {String.valueOf(welcome)}, null);
		assertTrue(stored.moveToFirst());
		assertEquals(0, stored.getInt(0));
		stored.close();

		click(home, row(home, "@reader 欢迎来到微博！"));
		Activity status = open(next());
		assertTrue(waitText(status, "评论(27)").contains("新闻小编"));
		// The avatar is the stand-in server's 48-pixel placeholder, not the default portrait.
		BitmapDrawable avatar[] = new BitmapDrawable[1];
		waitFor(() -> (avatar[0] = (BitmapDrawable) ((ImageView) status.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth() == 48);
		assertEquals(48, avatar[0].getBitmap().getWidth());

		status.findViewById(R.id.weibo_fav).performClick();
		waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(status).getResultIntent().getBooleanExtra("is_favorited", false));

		status.findViewById(R.id.comment).performClick();
		Activity comments = open(next());
		ListView list = (ListView) comments.findViewById(R.id.comment_list);
		assertTrue(waitText(comments, "27条评论").contains("评论27"));
		assertEquals(26, list.getCount());
		// A second page the service refuses is asked for again.
		refusedClick(comments, list, 25, "mLoadCommentsThread");
		tap(comments, list, 25, "mLoadCommentsThread");
		assertEquals(27, list.getCount());
		assertEquals("评论2", content(list, 25));
		assertEquals("评论1", content(list, 26));
		((EditText) comments.findViewById(R.id.status_text)).setText("说得好");
		((CheckBox) comments.findViewById(R.id.rb_forward)).setChecked(true);
		comments.findViewById(R.id.comment_btn).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));

		status.findViewById(R.id.weibo_repost).performClick();
		Activity repost = open(next());
		((EditText) repost.findViewById(R.id.status_text)).setText("转给大家");
		((CheckBox) repost.findViewById(R.id.rb_forward)).setChecked(true);
		repost.findViewById(R.id.comment_btn).performClick();
		click(home, 0);
		assertTrue(text(home, row(home, "转给大家")).contains("@新闻小编: @reader 欢迎来到微博！"));
		click(home, row(home, "说得好"));
		assertTrue(waitText(open(next()), "@新闻小编: @reader 欢迎来到微博！").contains("说得好"));
		assertEquals(29, fan.getCounts(String.valueOf(welcome)).get(0).getComments());
		assertEquals(2, fan.getCounts(String.valueOf(welcome)).get(0).getRt());

		status.findViewById(R.id.weibo_more).performClick();
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(" @新闻小编: @reader 欢迎来到微博！", share.getStringExtra(Intent.EXTRA_TEXT));

		// Reposting that repost: the editor starts with its chain; words typed before it go out with it.
		click(home, row(home, "转给大家"));
		open(next()).findViewById(R.id.weibo_repost).performClick();
		Activity again = open(next());
		EditText editor = (EditText) again.findViewById(R.id.status_text);
		assertEquals(" //@reader:转给大家", editor.getText().toString());
		editor.setSelection(0);
		editor.getText().insert(editor.getSelectionStart(), "再转");
		again.findViewById(R.id.comment_btn).performClick();
		click(home, 0);
		row(home, "再转");
		Weibo reader = account("reader@mail.example");
		String me = String.valueOf(reader.verifyCredentials().getId());
		assertEquals("再转 //@reader:转给大家", reader.getUserTimeline(me, new Paging(1, 1)).get(0).getText());
	}

	@Test
	public void userProfilesFollowListsAndFavouritePages() throws Exception {
		Weibo self = account("fav@mail.example");
		self.verifyCredentials();
		List<Status> page = self.getFriendsTimeline(new Paging(1, 32)).subList(11, 32);
		for (Status s : page)
			self.createFavorite(s.getId());
		Activity hub = hub("fav");
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		click(home, row(home, "@科技前沿 你怎么看"));
		Activity status = open(next());
		status.findViewById(R.id.weibo_fav).performClick();
		waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));

		TextView content = (TextView) status.findViewById(R.id.content);
		((Spanned) content.getText()).getSpans(0, 4, ClickableSpan.class)[0].onClick(content);
		Activity profile = open(next());
		TextView follow = (TextView) profile.findViewById(R.id.follow_btn);
		assertTrue(waitText(profile, "取消关注").contains("科技前沿"));
		follow.performClick();
		waitFor(() -> follow.getText().toString().equals("关注"));
		follow.performClick();
		waitFor(() -> follow.getText().toString().equals("取消关注"));

		profile.findViewById(R.id.weibo_cell_image).performClick();
		ListView statuses = (ListView) open(next()).findViewById(R.id.headlines);
		waitFor(() -> statuses.getCount() > 0);
		assertTrue(text(statuses, 0).contains("科技前沿"));
		profile.findViewById(R.id.focus_cell_image).performClick();
		ListView focus = (ListView) open(next()).findViewById(R.id.headlines);
		click(focus, row(focus, "头条速递"));
		assertEquals("头条速递", next().getStringExtra("name"));

		Activity me = tab(hub, R.id.tab_radiogroup_btn_my_info);
		waitText(me, "收藏 22");
		me.findViewById(R.id.fav_cell_image).performClick();
		Activity favourites = open(next());
		ListView favs = (ListView) favourites.findViewById(R.id.headlines);
		waitFor(() -> text(favs, 0).equals("刷新"));
		assertEquals(22, favs.getCount());
		tapThenDrag(favourites, favs, 21, "mRefreshWeiboListThread");
		assertEquals(23, favs.getCount());
		assertEquals(page.get(0).getText(), content(favs, 22));
	}

	@Test
	public void longUserListsPageOnPastARefusedPage() throws Exception {
		// A user with 27 statuses, followed by the bound account.
		Weibo poster = account("poster@mail.example");
		String id = String.valueOf(poster.verifyCredentials().getId());
		for (int i = 1; i <= 27; i++)
			poster.updateStatus("帖子" + i);
		account("pager@mail.example").createFriendship(id);
		Activity hub = hub("pager");
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		click(home, row(home, "帖子27"));
		open(next()).findViewById(R.id.title_layout).performClick();
		Activity profile = open(next());
		ListView own = (ListView) profile.findViewById(R.id.weibo_list);
		waitFor(() -> own.getCount() == 26);
		join(profile, "mRefreshWeiboListThread");
		// Each list's second page: refused once, asked for again, and its rows come in as the list is dragged.
		refusedClick(profile, own, 25, "mRefreshWeiboListThread");
		tapThenDrag(profile, own, 25, "mRefreshWeiboListThread");
		assertEquals(27, own.getCount());
		assertEquals("帖子1", content(own, 26));

		profile.findViewById(R.id.weibo_cell_image).performClick();
		Activity weibo = open(next());
		ListView statuses = (ListView) weibo.findViewById(R.id.headlines);
		assertEquals(26, statuses.getCount());
		refusedClick(weibo, statuses, 25, "mRefreshWeiboListThread");
		tapThenDrag(weibo, statuses, 25, "mRefreshWeiboListThread");
		assertEquals(27, statuses.getCount());
		assertEquals("帖子1", content(statuses, 26));
	}

	@Test
	public void muteForATimeIsAnnouncedListedAndFiltersTheTimeline() throws Exception {
		Activity hub = hub("mute");
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		click(home, row(home, "旅行笔记 "));
		open(next()).findViewById(R.id.mute_user).performClick();
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("无法屏蔽"));

		click(home, row(home, "城市生活 "));
		AlertDialog dialog = muteDialog(open(next()), 2);
		((CheckBox) dialog.findViewById(R.id.publish_status_checkbox)).setChecked(true);
		ok(dialog);
		Activity write = open(next());
		EditText text = (EditText) write.findViewById(R.id.status_text);
		String first = text.getText().toString();
		assertTrue(first.contains("@城市生活") && first.contains("mute") && first.contains("3天"));
		write.findViewById(R.id.change_btn).performClick();
		assertNotEquals(first, text.getText().toString());
		write.findViewById(R.id.write_by_self_btn).performClick();
		assertEquals("mute 屏蔽了 @城市生活（3天）：", text.getText().toString());
		write.findViewById(R.id.publish_btn).performClick();
		assertEquals("正在发布…", ShadowToast.getTextOfLatestToast());

		click(home, 0);
		row(home, "mute 屏蔽了 @城市生活");
		for (int i = 1; i < home.getCount() - 1; i++)
			assertFalse(text(home, i).startsWith("城市生活"));
		ListView muted = (ListView) tab(hub, R.id.tab_radisogroup_btn_muted_users).findViewById(R.id.headlines);
		assertTrue(text(muted, row(muted, "城市生活")).contains("剩余3天0小时"));
		click(muted, 1);
		assertTrue(waitText(open(next()), "后解除屏蔽").contains("3天0小时后解除屏蔽"));
	}

	@Test
	public void muteFromAUsersListsMutesThatUser() throws Exception {
		// The status screens opened from a profile's list and from the user's statuses list carry
		// the author's id, so the mute lands on that author and not on user 0.
		Activity hub = hub("lists");
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		click(home, row(home, "头条速递 "));
		Activity status = open(next());
		status.findViewById(R.id.title_layout).performClick();
		Activity profile = open(next());
		ListView own = (ListView) profile.findViewById(R.id.weibo_list);
		waitFor(() -> own.getCount() > 0);
		click(own, 0);
		ok(muteDialog(open(next()), 0));

		click(home, row(home, "科技前沿 "));
		open(next()).findViewById(R.id.title_layout).performClick();
		Activity other = open(next());
		waitText(other, "取消关注");
		other.findViewById(R.id.weibo_cell_image).performClick();
		ListView statuses = (ListView) open(next()).findViewById(R.id.headlines);
		waitFor(() -> statuses.getCount() > 0);
		click(statuses, 0);
		ok(muteDialog(open(next()), 0));

		ListView muted = (ListView) tab(hub, R.id.tab_radisogroup_btn_muted_users).findViewById(R.id.headlines);
		row(muted, "头条速递");
		row(muted, "科技前沿");
		assertEquals(3, muted.getCount());
	}

	@Test
	public void runOutMuteIsReleasedButAPermanentOneStays() throws Exception {
		Activity hub = hub("forever");
		Activity timeline = tab(hub, R.id.tab_radiogroup_btn_home);
		ListView home = (ListView) timeline.findViewById(R.id.headlines);
		click(home, row(home, "科技前沿 "));
		ok(muteDialog(open(next()), 4));
		click(home, row(home, "头条速递 "));
		ok(muteDialog(open(next()), 0));
		Activity mutedTab = tab(hub, R.id.tab_radisogroup_btn_muted_users);
		ListView muted = (ListView) mutedTab.findViewById(R.id.headlines);
		row(muted, "头条速递");
		// Two hours later the one-hour mute has run out.
		android.content.ContentValues ranOut = new android.content.ContentValues();
		ranOut.put("start", System.currentTimeMillis() - 2 * 3600000L);
		RuntimeEnvironment.getApplication().getContentResolver().update(Nanopage.WeiboMuteUser.CONTENT_URI, ranOut, "duration > 0", null);
		click(home, 0);
		row(home, "头条速递 ");
		assertEquals("已解除对 头条速递 的屏蔽", ShadowToast.getTextOfLatestToast());
		Cursor mutes = RuntimeEnvironment.getApplication().getContentResolver().query(Nanopage.WeiboMuteUser.CONTENT_URI, null, null, null, null);
		assertEquals(1, mutes.getCount());
		mutes.close();
		for (int i = 1; i < home.getCount() - 1; i++)
			assertFalse(text(home, i).startsWith("科技前沿"));
		// The muted tab's refresh empties the list; the row it still shows until then opens its user.
		click(muted, 0);
		join(mutedTab, "mRefreshUserListThread");
		click(muted, 1);
		assertEquals("头条速递", next().getStringExtra("name"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, muted.getCount());

		// A new process reads the permanent mute back from its row: followed again, the user stays hidden.
		MuteUserHelper.permanentMuteUsers.clear();
		account("forever@mail.example").createFriendship("1650000002");
		join(timeline, "mRefreshWeiboListThread");
		click(home, 0);
		join(timeline, "mRefreshWeiboListThread");
		shadowOf(Looper.getMainLooper()).idle();
		row(home, "头条速递 ");
		for (int i = 1; i < home.getCount() - 1; i++)
			assertFalse(text(home, i).startsWith("科技前沿"));
	}

	@Test
	public void articleSharedToWeiboPreviewsItsShortLinkWhileTheSettingIsOn() throws Exception {
		Activity hub = hub("link");
		Activity write = open(shareArticle());
		EditText text = (EditText) write.findViewById(R.id.status_text);
		assertTrue(text.getText().toString().startsWith("New phone announced\nhttp://www.engadget.com/2011/05/12/phone/"));
		text.setText("好文 http://sinaurl.cn/hgDx2");
		write.findViewById(R.id.publish_btn).performClick();
		ListView home = (ListView) tab(hub, R.id.tab_radiogroup_btn_home).findViewById(R.id.headlines);
		int mine = row(home, "好文");
		click(home, mine);
		Activity status = open(next());
		waitFor(() -> shadowOf((android.webkit.WebView) status.findViewById(R.id.link_content)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((android.webkit.WebView) status.findViewById(R.id.link_content)).getLastLoadDataWithBaseURL().data.contains("电影节开幕"));

		mGrid.onOptionsItemSelected(new RoboMenuItem(1));
		android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) open(next());
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getCount(); i++)
			if (prefs.getItemAtPosition(i) == settings.findPreference("weibo_auto_load_link"))
				click(prefs, i);
		click(home, mine);
		assertEquals(View.GONE, open(next()).findViewById(R.id.weibo_link_content_layout).getVisibility());
	}

	private static Weibo account(String name) {
		Weibo weibo = new Weibo();
		weibo.setUserId(name);
		weibo.setPassword("pw");
		return weibo;
	}

	private android.widget.GridView grid() {
		return (android.widget.GridView) mGrid.findViewById(R.id.sites);
	}

	/** The catalogue's custom functions, third item: the bind screen. */
	private Activity catalogueBind() throws Exception {
		click(grid(), grid().getAdapter().getCount() - 1);
		click((ListView) open(next()).findViewById(R.id.custome_site_function_view), 2);
		return open(next());
	}

	/** Binds name from the catalogue; the hub it opens. */
	private Activity hub(String name) throws Exception {
		assertTrue(bind(catalogueBind(), name + "@mail.example", "pw"));
		return open(next());
	}

	/** Types the account and binds; false when refused. */
	private static boolean bind(Activity bind, String name, String password) throws Exception {
		((EditText) bind.findViewById(R.id.weibo_user_edit)).setText(name);
		((EditText) bind.findViewById(R.id.weibo_pass_edit)).setText(password);
		bind.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> bind.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return bind.isFinishing();
	}

	/** The grid's first site, its first headline, then the article's "share by Weibo" menu. */
	private Intent shareArticle() throws Exception {
		click(grid(), grid().getAdapter().getCount() > 5 ? 1 : 0);
		ListView headlines = (ListView) open(next()).findViewById(R.id.headlines);
		waitFor(() -> headlines.getCount() > 0);
		click(headlines, 0);
		open(next()).onOptionsItemSelected(new RoboMenuItem(8));
		return next();
	}

	private static AlertDialog muteDialog(Activity status, int duration) throws Exception {
		status.findViewById(R.id.mute_user).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		click((ListView) dialog.findViewById(R.id.duration_listview), duration);
		return dialog;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity tab(Activity hub, int radio) throws Exception {
		hub.findViewById(radio).performClick();
		TabHost host = ((TabActivity) hub).getTabHost();
		return open(shadowOf(shadowOf(host).getSpecByTag(host.getCurrentTabTag())).getContentAsIntent());
	}

	/** A list screen fills its rows on the thread onCreate starts: shown once that is done, as a user sees it. */
	private static Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		// the first load ends before the screen shows, as a user sees it, and "more" is dropped while it runs
		for (String loader : new String[] {"mRefreshWeiboListThread", "mRefreshUserListThread", "mLoadCommentsThread"})
			if (ReflectionHelpers.hasField(screen.get().getClass(), loader))
				waitFor(() -> ReflectionHelpers.getField(screen.get(), loader) == null);
		return screen.start().postCreate(null).resume().visible().get();
	}

	/** Taps position while the service refuses the shared client: the screen's worker fails and its error shows. */
	private static void refusedClick(Activity screen, ListView list, int position, String worker) throws Exception {
		Weibo client = SinaWeiboActivity.mWeibo;
		SinaWeiboActivity.mWeibo = new Weibo();
		try {
			click(list, position);
			join(screen, worker);
		} finally {
			SinaWeiboActivity.mWeibo = client;
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing() && error.getOwnerActivity() == screen);
		assertTrue(text(error.getWindow().getDecorView()).contains("网络错误"));
	}

	/** Taps position, then waits for the screen's worker that the tap starts and for what it posted. */
	private static void tap(Activity screen, ListView list, int position, String worker) throws Exception {
		click(list, position);
		join(screen, worker);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps position and, once the screen's worker has ended, drags the list before the UI thread hears from it. */
	private static void tapThenDrag(Activity screen, ListView list, int position, String worker) throws Exception {
		click(list, position);
		join(screen, worker);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen's worker thread in field, if one runs. */
	private static void join(Activity screen, String field) throws Exception {
		Thread worker = ReflectionHelpers.getField(screen, field);
		if (worker != null)
			worker.join();
	}

	private static String content(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content)).getText().toString();
	}

	private static Intent next() throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void click(AdapterView<?> list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** Waits for a row showing s at the start of one of its words and returns its position. */
	private static int row(ListView list, String s) throws Exception {
		int[] found = {-1};
		waitFor(() -> {
			for (int i = 0; i < list.getCount() && found[0] < 0; i++)
				if ((" " + text(list, i)).contains(" " + s))
					found[0] = i;
			return found[0] >= 0;
		});
		return found[0];
	}

	private static String waitText(Activity activity, String s) throws Exception {
		View root = activity.getWindow().getDecorView();
		waitFor(() -> text(root).contains(s));
		return text(root);
	}

	private static String text(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list));
	}

	/** The visible texts under view, joined by spaces. */
	private static String text(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String t = text(((ViewGroup) view).getChildAt(i));
			b.append(b.length() > 0 && t.length() > 0 ? " " : "").append(t);
		}
		return b.toString();
	}

	/** Lets the app's threads and the main looper (and its delayed messages) run until c holds. */
	private static void waitFor(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
