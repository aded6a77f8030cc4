/*
 * Drives the home screen and the screens reached from it through Robolectric, checking both the
 * visible UI and the request log against the local backend at BASE. Each test starts from home()
 * or from seeded preferences, taps a button or item, then either follows the launched activity
 * with AppHost.followTo or polls a condition with AppHost.waitFor, because loads finish
 * asynchronously. Some tests steer answers through backend.answer.* system properties before the
 * step that reads them. The helpers at the bottom wait for titled dialogs, reach the settings tab
 * and build push broadcasts for several tests.
 */
package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.melderio.tg0731.host.AppHost;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, home, update check, settings and push, run from the app's start. */
public class HomeJobsTest extends AppTest {
	/**
	 * The deal, about and apk URLs are all asserted as this prefix plus a path.
	 */
	private static final String BASE = "http://127.0.0.1:18731/";
	/**
	 * Gives the resource id the ImageView's drawable was created from, read through its
	 * Robolectric shadow, so dot and switch images can be compared by id.
	 */
	private static int drawable(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void laterLaunchRefreshesHomeSlotsFromServer() {
		// Marking the app as neither first-launched nor pending the update takes the later-launch
		// path; slot 2 is seeded with category 18 so the server's overwrite is visible.
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirst", false).putBoolean("isUpdateTo3", false).commit();
		SharedPreferences slots = app.getSharedPreferences("daohang", Context.MODE_PRIVATE);
		slots.edit().putString("2_cateId", "18").putString("2_cateName", "其他").commit();
		home();
		// The refresh runs asynchronously, so the test polls for up to 10 seconds until slot 2
		// turns into category 87 instead of reading it right after home().
		assertTrue(AppHost.waitFor(() -> "87".equals(slots.getString("2_cateId", null)), 10000));
		assertEquals("电影", slots.getString("2_cateName", null));
	}

	@Test
	public void bannerShowsAdsMovesAndOpensAd() {
		DaohangActivity home = home();
		assertTrue(logged("statistics view=index code="));
		AdapterView<?> banner = (AdapterView<?>) home.findViewById(R.id.banner_gallery);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.ll_focus_indicator_container);
		// The banner adapter is set only after the ads load; three ads give three indicator dots.
		assertTrue(AppHost.waitFor(() -> banner.getAdapter() != null, 10000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.fl).getVisibility());
		assertEquals(3, dots.getChildCount());
		// Waiting for position 1 shows that the banner advances by itself; the dot of the selected
		// item turns white while the others stay dark.
		assertTrue(AppHost.waitFor(() -> banner.getSelectedItemPosition() == 1, 10000));
		assertEquals(R.drawable.white_dot, drawable((ImageView) dots.getChildAt(1)));
		assertEquals(R.drawable.dark_dot, drawable((ImageView) dots.getChildAt(0)));

		// Clicking the selected ad at position 1, logged as id=2, opens its deal page and records
		// an ad statistic.
		banner.performItemClick(banner.getSelectedView(), 1, 1);
		ShangpinActivity ad = AppHost.followTo(ShangpinActivity.class, 10000);
		assertEquals(BASE + "deal/146.html", ad.getIntent().getStringExtra("url"));
		assertTrue(logged("statistics_ad view=banner code="));
		assertTrue(logged(" id=2 "));
	}

	@Test
	public void categoryShortcutsAndMoreGridOpenDealList() {
		DaohangActivity home = home();
		// Buttons and expected titles are paired by index, so both arrays must keep the same order
		// and length.
		int[] buttons = { R.id.btn_food, R.id.btn_fun, R.id.btn_meirong, R.id.btn_sheying,
				R.id.btn_zizhucan, R.id.btn_movie, R.id.btn_ktv };
		String[] names = { "美食", "电影", "酒店", "美容", "自助餐", "KTV", "郊游" };
		for (int i = 0; i < buttons.length; i++) {
			MainActivity list = tap(home, buttons[i], MainActivity.class);
			assertEquals(names[i], ((TextView) list.findViewById(R.id.tv_fenlei)).getText().toString());
		}
		// At least one of these list screens fetched /api/shangpin with cateId=40.
		assertTrue(logged("GET /api/shangpin?"));
		assertTrue(logged("cateId=40"));

		// The more button opens a popup whose grid is filled only after its categories load.
		home.findViewById(R.id.btn_more).performClick();
		PopupWindow pop = popup();
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.gridview_fenlei);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null, 10000));
		LinearLayout tabs = (LinearLayout) pop.getContentView().findViewById(R.id.ll_pcate);
		// The tab is found by its label rather than by position and clicked, so the grid shows
		// that category's subcategories.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if ("电影".equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
				tabs.getChildAt(i).performClick();
			}
		}
		assertEquals("全部电影", text(grid, 0));
		assertEquals("3D", text(grid, 1));
		// Clicking the second cell opens the list for that subcategory, and the popup must be
		// dismissed too.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		MainActivity list = AppHost.followTo(MainActivity.class, 10000);
		assertEquals("3D", ((TextView) list.findViewById(R.id.tv_fenlei)).getText().toString());
		assertFalse(pop.isShowing());
	}

	private static String text(GridView grid, int pos) {
		// A fresh cell is built from the adapter, so the label can be read even when the grid has
		// not laid out its children.
		View cell = grid.getAdapter().getView(pos, null, grid);
		return ((TextView) cell.findViewById(R.id.tv_fenlei)).getText().toString();
	}

	@Test
	public void moreGridReloadsAfterFailedLoad() {
		DaohangActivity home = home();
		// Set before the popup opens, this answer makes the more-categories load fail, so the
		// popup shows its reload button and the data error text.
		System.setProperty("backend.answer.fenlei_more", "busy");
		home.findViewById(R.id.btn_more).performClick();
		View pop = popup().getContentView();
		View reload = pop.findViewById(R.id.btn_reload);
		assertTrue(AppHost.waitFor(() -> reload.isShown(), 10000));
		assertEquals("数据错误！", ((TextView) pop.findViewById(R.id.tv_wss)).getText().toString());

		// Clearing it before reload lets the second request succeed; the grid then shows the first
		// tab, led by 全部美食.
		System.clearProperty("backend.answer.fenlei_more");
		reload.performClick();
		GridView grid = (GridView) pop.findViewById(R.id.gridview_fenlei);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.isShown(), 10000));
		assertEquals("全部美食", text(grid, 0));
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		DaohangActivity home = home();
		tap(home, R.id.btn_huiyuan, MemberActivity.class);
		tap(home, R.id.btn_zhoubian, GPSActivity.class);
		tap(home, R.id.btn_wuxuyuyue, MainActivity.class);
		// The no-reservation button opens the deal list, whose request carries reserve=1.
		assertTrue(logged("reserve=1"));
		tap(home, R.id.btn_search, SearchActivity.class);
		tap(home, R.id.btn_jingxuan, JingxuanActivity.class);
		tap(home, R.id.btn_shoot, ShootActivity.class);
		tap(home, R.id.btn_tuangoudaquan, DaquanActivity.class);
		tap(home, R.id.btn_shangyezhongxin, ShangyeActivity.class);
	}

	@Test
	public void backTwiceLeaves() {
		DaohangActivity home = home();
		// The first back only arms the exit: it sets isExit and shows the press-again toast.
		back(home);
		assertTrue(home.isExit);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After about two seconds the armed flag resets, so the next back counts as a first press
		// again.
		AppHost.idle(2100);
		assertFalse(home.isExit);
		// Arms the exit again, so the back inside the try is the second press within the window.
		back(home);
		SecurityManager sm = System.getSecurityManager();
		// System.exit would end the test JVM; this manager permits every check except exit, which
		// it turns into a SecurityException carrying the status so the test can assert exit 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(home);
			fail("second back did not leave");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The previous manager is put back in finally, whether or not exit was reached.
			System.setSecurityManager(sm);
		}
		// The second back also started an intent with CATEGORY_HOME.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void updateOffersNewerVersionFromHomeAndSettings() {
		DaohangActivity home = home();
		// The default update answer offers V2.0, so home shows the offer on launch.
		AlertDialog offer = dialog("发现新版本 V2.0");
		// Accepting starts an ACTION_VIEW intent for the apk URL; the short idle lets it start
		// before it is read.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(BASE + "app.apk", download.getDataString());

		SetActivity set = settings(home);
		// In settings the update row first asks for confirmation; accepting runs a new check,
		// which must produce a new dialog object instead of the launch one.
		set.findViewById(R.id.rel_update).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog("发现新版本 V2.0") != offer);
	}

	@Test
	public void updateCheckTellsSameVersionOnlyWhenManual() {
		// versionCode 1 named 1.0 matches the V1.0 that settings shows, so no update is offered.
		System.setProperty("backend.answer.update",
				"{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"" + BASE + "app.apk\",\"info\":\"\"}");
		DaohangActivity home = home();
		assertTrue(logged("GET /api/update"));
		// The launch check runs by itself, so a same version must stay silent: no dialog and no
		// toast after half a second.
		AppHost.idle(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		SetActivity set = settings(home);
		set.findViewById(R.id.rel_update).performClick();
		// Declining the confirm dialog must not run a check, so still no toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(500);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Only a confirmed manual check reports that the app is up to date.
		checkManually(set);
		assertTrue(AppHost.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// A busy answer makes the manual check fail, which is reported by a different toast.
		System.setProperty("backend.answer.update", "busy");
		checkManually(set);
		assertTrue(AppHost.waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	private static void checkManually(SetActivity set) {
		// Clicks the update row and confirms; callers wait for the resulting toast themselves.
		set.findViewById(R.id.rel_update).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static AlertDialog dialog(String title) {
		// Polls for up to 10 seconds until the newest AlertDialog has exactly this title, then
		// returns it; an older dialog with another title does not count.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The member button, then the settings tab. */
	private static SetActivity settings(DaohangActivity home) {
		// Settings is tab index 3 of the member screen's tabs.
		tap(home, R.id.btn_huiyuan, MemberActivity.class);
		return (SetActivity) AppHost.switchTab(3);
	}

	@Test
	public void settingsSwitchesCacheAboutAndFeedback() {
		SetActivity set = settings(home());
		assertEquals("V1.0", ((TextView) set.findViewById(R.id.tv_banben)).getText().toString());
		assertTrue(logged("statistics view=other"));

		// The first tap stops JPush and shows btn_kaiguan_g; the tab reopened below must still
		// show that image, so the state outlives the view.
		ImageView push = (ImageView) set.findViewById(R.id.btn_push);
		push.performClick();
		assertTrue(JPushInterface.isPushStopped(set));
		assertEquals(R.drawable.btn_kaiguan_g, drawable(push));
		SetActivity again = (SetActivity) AppHost.switchTab(3);
		assertEquals(R.drawable.btn_kaiguan_g, drawable((ImageView) again.findViewById(R.id.btn_push)));
		// A second tap resumes push.
		again.findViewById(R.id.btn_push).performClick();
		assertFalse(JPushInterface.isPushStopped(set));

		// Clearing the cache reports success at once with a toast.
		set.findViewById(R.id.rel_cache).performClick();
		assertEquals("缓存清除成功！", ShadowToast.getTextOfLatestToast());
		// The about row opens the web screen at BASE plus about.html with its own title.
		ShangpinActivity about = tap(set, R.id.rel_about, ShangpinActivity.class);
		assertEquals(BASE + "about.html", about.getIntent().getStringExtra("url"));
		assertEquals("关于0731", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
		tap(set, R.id.rel_feedback, FeedbackActivity.class);

		// The no-image switch shows btn_kaiguan_k; deal rows on tab 0 then hide their image frame,
		// checked on the first row once more than one row has loaded.
		set.findViewById(R.id.btn_wutu).performClick();
		assertEquals(R.drawable.btn_kaiguan_k, drawable((ImageView) set.findViewById(R.id.btn_wutu)));
		MainActivity main = (MainActivity) AppHost.switchTab(0);
		ListView rows = list(main);
		assertTrue(AppHost.waitFor(() -> rows.getAdapter().getCount() > 1, 10000));
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(View.GONE, row.findViewById(R.id.fl_img).getVisibility());
	}

	@Test
	public void pushOpensMessageOrDealPage() {
		Context app = RuntimeEnvironment.getApplication();
		// An empty extra carries no url, so the broadcast opens the message screen, which shows
		// the alert text after two tabs.
		app.sendBroadcast(opened("{}"));
		PushActivity message = AppHost.followTo(PushActivity.class, 10000);
		assertEquals("\t\t周末火锅5折", ((TextView) message.findViewById(R.id.message)).getText().toString());
		// Back from the message screen returns home.
		tap(message, R.id.btn_back, DaohangActivity.class);

		// With a url in the extra, the same broadcast opens the deal page at that url, titled with
		// the notification title.
		app.sendBroadcast(opened("{\"url\":\"" + BASE + "deal/101.html\"}"));
		ShangpinActivity deal = AppHost.followTo(ShangpinActivity.class, 10000);
		assertEquals(BASE + "deal/101.html", deal.getIntent().getStringExtra("url"));
		assertEquals("团购推荐", ((TextView) deal.findViewById(R.id.tv_title)).getText().toString());
		tap(deal, R.id.btn_back, DaohangActivity.class);
	}

	/** A notification-opened broadcast as JPush sends it to the app's receiver. */
	private static Intent opened(String extra) {
		// Category and package are both set to the app's package, so the broadcast is delivered
		// only inside this app; the title and alert set here are what the message and deal screens
		// show.
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent i = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		i.addCategory(pkg);
		i.setPackage(pkg);
		i.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		i.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "团购推荐");
		i.putExtra(JPushInterface.EXTRA_ALERT, "周末火锅5折");
		i.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		return i;
	}
}
