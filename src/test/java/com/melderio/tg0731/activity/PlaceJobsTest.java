/*
 * Exercises the nearby-deals, daily-picks and mall screens, driving each through its choice popups
 * and filter panel and checking the shop names, deal counts and ranges held by the list rows.
 * Location tests first grant location permissions and set a last known GPS fix, because the nearby
 * screen lists deals around that point. Helpers wait for the loading flipper to leave its first
 * child before reading rows, open popups and the filter panel, and tap rows to follow into shop or
 * deal screens. Some tests override backend answers through backend.answer.* properties to get
 * blank names or full pages for paging.
 */
package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melderio.tg0731.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nearby deals, shops, daily picks and malls. */
public class PlaceJobsTest extends AppTest {

	/** Android's last known GPS fix, which the location stand-in hands to the app. */
	private static void fix(double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		// Permissions are granted first so that the app's location request is allowed to read the
		// fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location loc = new android.location.Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Waits until the screen leaves its loading view, then gives one key of every list row. */
	private static List<String> rows(Activity a, String key) {
		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.vf_load);
		// Child 0 of vf_load is the loading view; reading rows before it switches would see an
		// empty or stale list.
		assertTrue(AppHost.waitFor(() -> vf.getDisplayedChild() != 0, 10000));
		return rows(list(a), key);
	}

	private static List<String> shops(Activity a) {
		// Shops are compared by their sname field.
		return rows(a, "sname");
	}

	/** Opens a choice popup with the button and picks row pos of its list (lv_fenlei, lv_yiji, lv_erji). */
	private static void choose(Activity a, int button, int list, int pos) {
		// A button of 0 means the popup is already open, as for the second pick of a two-level
		// popup, lv_yiji then lv_erji.
		if (button != 0)
			a.findViewById(button).performClick();
		pick(popup(), list, pos);
	}

	/**
	 * Opens the filter popup, taps the given buttons in it, then its submit button; the screen's
	 * shadow shows while the popup does.
	 */
	private static void filter(Activity a, int... buttons) {
		// Each screen type keeps its dimming view in a static rel_pop: KeyId and Zhongxin screens
		// have their own, and all other screens use the tab activity's.
		View shadow = a instanceof KeyIdActivity ? KeyIdActivity.rel_pop
				: a instanceof ZhongxinActivity ? ZhongxinActivity.rel_pop : TgTabActivity.rel_pop;
		a.findViewById(R.id.btn_shaixuan).performClick();
		assertEquals(View.VISIBLE, shadow.getVisibility());
		View pop = popup().getContentView();
		for (int b : buttons) {
			// A button must be shown in the panel before it is clicked, so a hidden filter fails
			// the test instead of being clicked silently.
			assertTrue(pop.findViewById(b).isShown());
			pop.findViewById(b).performClick();
		}
		// Submitting closes the panel, and the dimming view must hide with it.
		pop.findViewById(R.id.btn_sub).performClick();
		assertEquals(View.GONE, shadow.getVisibility());
	}

	private static boolean footerShown(Activity a) {
		ListView lv = list(a);
		// The last adapter position is the load-more footer; it stays visible while more pages may
		// follow and hides once the last page is in.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).getVisibility() == View.VISIBLE;
	}

	private static <T extends Activity> T open(Activity a, int pos, Class<T> next) {
		ListView lv = list(a);
		// Builds the row view at pos and clicks it, then waits up to 5 seconds for the expected
		// activity.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return AppHost.followTo(next, 5000);
	}

	/** A full page of 10 such rows. */
	private static String page() {
		List<String> rows = new ArrayList<String>();
		// Ten rows with distinct names and addresses make a full page, so the screen asks for page
		// 2.
		for (int i = 1; i <= 10; i++)
			rows.add(row(i, "shop " + i, "address " + i));
		return rows.toString();
	}

	/** A page fetch fails (the server sends garbage), then the next scroll to the end fetches it again. */
	private static void pageFailsThenLoads(Activity a, String api) {
		ListView lv = list(a);
		// Page 2 fails once; the no-more toast on the next scroll proves that paging still sends a
		// request after the failure instead of stopping.
		pageFailsOnce(lv, api);
		assertEquals("没有更多了！", toastAfter(() -> scrollToEnd(lv))); // the real list has no page 2
	}

	private static List<Double> ranges(Activity a) {
		List<Double> out = new ArrayList<Double>();
		// Each range is parsed as kilometres; a non-numeric range would throw
		// NumberFormatException.
		for (String r : rows(a, "range"))
			out.add(Double.valueOf(r));
		return out;
	}

	@Test
	public void nearbyListsDealsAroundTheFix() throws Exception {
		// Around this fix, 14 shops lie within the default 2 km, 10 on the first page.
		fix(39.9087, 116.3975);
		GPSActivity gps = tap(home(), R.id.btn_zhoubian, GPSActivity.class);
		assertEquals(10, shops(gps).size());
		assertEquals("2km", text(gps, R.id.tv_range));
		assertTrue(ranges(gps).stream().allMatch(km -> km <= 2));

		// Sort position 1 is nearest first, and choosing it reloads from page 1.
		choose(gps, R.id.btn_paixu, R.id.lv_fenlei, 1);
		assertEquals("离我最近", text(gps, R.id.tv_paixu));
		assertEquals(10, shops(gps).size());
		// page 2 holds the other 4 shops within 2 km, nearest first too, the last page
		scrollToEnd(list(gps));
		// A hidden footer means the last page has arrived; distinct() would expose page 1 being
		// repeated instead of page 2 appended.
		assertTrue(AppHost.waitFor(() -> !footerShown(gps), 10000));
		assertEquals(14, shops(gps).stream().distinct().count());
		List<Double> km = ranges(gps);
		// Ranges must not decrease anywhere along the two merged pages.
		for (int i = 1; i < km.size(); i++)
			assertTrue(km.get(i - 1) <= km.get(i));

		gps.findViewById(R.id.btn_fenlei).performClick();
		ListView top = (ListView) popup().getContentView().findViewById(R.id.lv_yiji);
		assertEquals(7, top.getAdapter().getCount()); // the 10 top categories less 4, 6 and 18, once each
		choose(gps, 0, R.id.lv_yiji, 1); // 休闲娱乐
		choose(gps, 0, R.id.lv_erji, 1); // KTV
		assertEquals("KTV", text(gps, R.id.tv_fenlei));
		assertEquals(List.of("欢唱KTV(东单店)"), shops(gps));

		choose(gps, R.id.btn_fenlei, R.id.lv_yiji, 0); // 美食
		choose(gps, 0, R.id.lv_erji, 0); // 全部
		assertEquals(List.of("蜀香火锅(王府井店)", "老北京烤鸭店(前门店)", "甜心烘焙(王府井店)", "百味自助餐厅(东单店)",
				"意味西餐厅(东单店)", "蜀香火锅(西单店)", "樱花日料(西单大悦城店)"), shops(gps));
		filter(gps, R.id.btn_renshu_1); // one person
		assertEquals(List.of("老北京烤鸭店(前门店)", "百味自助餐厅(东单店)", "蜀香火锅(西单店)", "樱花日料(西单大悦城店)"), shops(gps));
		// Range position 0 is 0.5 km, which leaves one shop with one matching deal.
		choose(gps, R.id.btn_range, R.id.lv_fenlei, 0);
		assertEquals("0.5km", text(gps, R.id.tv_range));
		assertEquals(List.of("老北京烤鸭店(前门店)"), shops(gps));
		assertEquals(List.of("1"), rows(gps, "shangpin_num"));

		ShangpinActivity deal = open(gps, 0, ShangpinActivity.class);
		assertEquals("http://127.0.0.1:18731/deal/117.html", deal.getIntent().getStringExtra("url"));
		// No vibration here, because the fix is far from the reminder point;
		// reminderVibratesNearItsPoint covers the near case.
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(v).getMilliseconds()); // far from the reminder's point
	}

	@Test
	public void recycledRowShowsShopNameAndAddress() {
		// Row 1 has a blank name and address and row 2 full ones, so building row 2 into row 1's
		// view checks that fields blank in the reused view are shown again.
		System.setProperty("backend.answer.gps", "[" + row(1, "", "") + "," + row(2, "蜀香火锅(王府井店)", "王府井大街255号") + "]");
		fix(39.9087, 116.3975);
		GPSActivity gps = tap(home(), R.id.btn_zhoubian, GPSActivity.class);
		assertEquals(List.of("", "蜀香火锅(王府井店)"), shops(gps));
		ListView lv = list(gps);
		View row = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv); // row 0's view reused
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_sname).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_address).getVisibility());
	}

	@Test
	public void reminderVibratesNearItsPoint() {
		fix(42.0300, 113.3100); // about 300 m from the reminder's point, nothing nearby
		GPSActivity gps = tap(home(), R.id.btn_zhoubian, GPSActivity.class);
		// The reminder vibrates for 1000 ms even though the list is empty, so it does not depend
		// on nearby results.
		assertEquals(0, shops(gps).size());
		assertEquals("Sorry,周边2km没有团购！", text(gps, R.id.tv_wss));
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(v).getMilliseconds());
	}

	@Test
	public void shopShowsItsHeaderPhoneAndDeals() {
		// Seeds user id 2 before launch; the favourite taps further down run with it.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("uid", "2").commit();
		fix(39.9087, 116.3975);
		GPSActivity gps = tap(home(), R.id.btn_zhoubian, GPSActivity.class);
		assertEquals("2", rows(gps, "shangpin_num").get(0));
		ShopActivity shop = open(gps, 0, ShopActivity.class);
		assertEquals(List.of("蜀香火锅双人套餐", "蜀香火锅4人豪华套餐"), rows(shop, "name"));
		assertEquals("蜀香火锅(王府井店)", text(shop, R.id.shop_name));
		assertEquals("东城区王府井大街255号王府井百货5层", text(shop, R.id.shop_adress));
		assertEquals("010-65120001,13800010001", text(shop, R.id.shop_phone));
		assertTrue(!footerShown(shop)); // one short page: the last

		// The phone field joins two numbers; clicking phone1 in the dialog starts ACTION_CALL for
		// 13800010001.
		shop.findViewById(R.id.shop_phone).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getWindow().findViewById(R.id.phone1).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800010001", call.getDataString());

		ListView lv = list(shop);
		View row = lv.getAdapter().getView(1, null, lv);
		// The first favourite may succeed or find the deal already stored, depending on what the
		// backend holds; the second tap must always report it as already stored.
		String first = toastAfter(() -> row.findViewById(R.id.btn_shoucang).performClick());
		assertTrue(first, first.equals("收藏成功！") || first.equals("已收藏过该团购！"));
		assertEquals("已收藏过该团购！", toastAfter(() -> row.findViewById(R.id.btn_shoucang).performClick()));
		ShangpinActivity deal = open(shop, 1, ShangpinActivity.class);
		assertEquals("http://127.0.0.1:18731/deal/102.html", deal.getIntent().getStringExtra("url"));
	}

	@Test
	public void picksListTheirDealsByShop() {
		JingxuanActivity picks = tap(home(), R.id.btn_jingxuan, JingxuanActivity.class);
		assertEquals(List.of("冬日火锅季", "地道北京烤鸭", "周末看大片", "温泉暖冬"), rows(picks, "name"));
		ListView lv = list(picks);
		// Waits until the first visible row's image is set, so list images do load.
		assertTrue(AppHost.waitFor(() -> lv.getChildCount() > 0
				&& ((ImageView) lv.getChildAt(0).findViewById(R.id.iv_img)).getDrawable() != null, 10000));

		KeyIdActivity pick = open(picks, 0, KeyIdActivity.class);
		assertEquals("冬日火锅季", text(pick, R.id.tv_title));
		assertEquals(List.of("蜀香火锅(王府井店)", "蜀香火锅(西单店)", "百味自助餐厅(国贸店)"), shops(pick));
		assertEquals(List.of("2", "2", "1"), rows(pick, "shangpin_num"));
		assertTrue(!footerShown(pick));
		// Merchant position 2 narrows the pick to a single shop.
		choose(pick, R.id.btn_shangjia, R.id.lv_fenlei, 2);
		assertEquals("百味自助", text(pick, R.id.tv_shangjia));
		assertEquals(List.of("百味自助餐厅(国贸店)"), shops(pick));
		choose(pick, R.id.btn_shangquan, R.id.lv_yiji, 1); // 东城区
		choose(pick, 0, R.id.lv_erji, 0); // 全部: clears the merchant
		assertEquals("全部商家", text(pick, R.id.tv_shangjia));
		assertEquals(List.of("蜀香火锅(王府井店)"), shops(pick));
		choose(pick, R.id.btn_shangquan, R.id.lv_yiji, 0); // 全部商圈
		assertEquals(List.of("蜀香火锅(王府井店)", "蜀香火锅(西单店)", "百味自助餐厅(国贸店)"), shops(pick));
		choose(pick, R.id.btn_shangquan, R.id.lv_yiji, 2); // 西城区, closed without a business area
		// Dismissing without a second-level pick must leave the area label as it was.
		popup().dismiss();
		assertEquals("全部商圈", text(pick, R.id.tv_shangquan));
		choose(pick, R.id.btn_paixu, R.id.lv_fenlei, 3); // lowest price
		assertEquals(List.of("蜀香火锅(西单店)", "百味自助餐厅(国贸店)", "蜀香火锅(王府井店)"), shops(pick));

		// A shop opened from a pick lists only that pick's deals and hides the shop header.
		ShopActivity shop = open(pick, 0, ShopActivity.class);
		assertEquals(List.of("蜀香火锅100元代金券", "蜀香火锅单人特惠餐"), rows(shop, "name"));
		assertTrue(!shop.findViewById(R.id.shop_name).isShown());

		// The holiday filter drops the buffet shop and keeps the lowest-price order.
		filter(pick, R.id.btn_holidays); // usable on holidays
		assertEquals(List.of("蜀香火锅(西单店)", "蜀香火锅(王府井店)"), shops(pick));
		assertEquals(List.of("1", "2"), rows(pick, "shangpin_num"));
		ShangpinActivity deal = open(pick, 0, ShangpinActivity.class);
		assertEquals("http://127.0.0.1:18731/deal/103.html", deal.getIntent().getStringExtra("url"));
	}

	@Test
	public void pagingGoesOnAfterAFailedPage() {
		JingxuanActivity picks = tap(home(), R.id.btn_jingxuan, JingxuanActivity.class);
		// Waits for the picks list so that the open below finds a row 0.
		rows(picks, "name");
		// From here the pick's list gets a full page of 10, which makes the screen ask for page 2.
		System.setProperty("backend.answer.tgSelected", page());
		KeyIdActivity pick = open(picks, 0, KeyIdActivity.class);
		assertEquals(10, shops(pick).size());
		pick.findViewById(R.id.btn_shaixuan).performClick(); // holidays on, then closed without submit
		PopupWindow pop = popup();
		pop.getContentView().findViewById(R.id.btn_holidays).performClick();
		pop.dismiss();
		pageFailsThenLoads(pick, "tgSelected");
		// The toggle was never submitted, so no request may carry holidays, page 2 included.
		assertTrue(logged("/api/tgSelected?page=2&"));
		assertTrue(!log().contains("holidays=")); // page 2 has the filters of page 1

		// The shop screen gets its own full page, so the same paging check runs on its deal list.
		System.setProperty("backend.answer.tgSelectedMore", page());
		ShopActivity shop = open(pick, 0, ShopActivity.class);
		assertEquals(10, rows(shop, "name").size());
		pageFailsThenLoads(shop, "tgSelectedMore");
	}

	@Test
	public void mallsListTheirDealsByShop() {
		ShangyeActivity malls = tap(home(), R.id.btn_shangyezhongxin, ShangyeActivity.class);
		ViewFlipper vf = (ViewFlipper) malls.findViewById(R.id.vf_load);
		// Child 1 is the loaded list; its rows hold two malls each, in left and right buttons.
		assertTrue(AppHost.waitFor(() -> vf.getDisplayedChild() == 1, 10000));
		ListView lv = list(malls);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("国贸商城", ((TextView) row.findViewById(R.id.button_left)).getText().toString());
		assertEquals("三里屯太古里", ((TextView) row.findViewById(R.id.button_right)).getText().toString());
		row = lv.getAdapter().getView(0, null, lv);
		// The left button of row 0 opens that mall's screen.
		row.findViewById(R.id.button_left).performClick();
		ZhongxinActivity mall = AppHost.followTo(ZhongxinActivity.class, 5000);
		assertEquals("王府井百货", text(mall, R.id.tv_zhongxin));
		assertEquals(List.of("蜀香火锅(王府井店)", "甜心烘焙(王府井店)", "丝发造型(王府井店)", "星光影城(王府井店)"), shops(mall));
		assertTrue(!footerShown(mall));

		choose(mall, R.id.btn_fenlei, R.id.lv_erji, 0); // 美食, 全部
		assertEquals("美食", text(mall, R.id.tv_fenlei));
		assertEquals(List.of("蜀香火锅(王府井店)", "甜心烘焙(王府井店)"), shops(mall));
		choose(mall, R.id.btn_fenlei, R.id.lv_yiji, 2); // 美容美体, closed without a subcategory
		// Dismissed without a subcategory, the category stays on food, so the sort below still
		// lists the two food shops.
		popup().dismiss();
		choose(mall, R.id.btn_paixu, R.id.lv_fenlei, 3); // lowest price
		assertEquals(List.of("甜心烘焙(王府井店)", "蜀香火锅(王府井店)"), shops(mall));
		// Requiring no booking keeps both shops, with deal counts 2 and 1.
		filter(mall, R.id.btn_reserve); // no booking needed
		assertEquals(List.of("2", "1"), rows(mall, "shangpin_num"));
		choose(mall, R.id.btn_fenlei, R.id.lv_yiji, 0); // 美食
		choose(mall, 0, R.id.lv_erji, 6); // 甜点饮品
		assertEquals(List.of("甜心烘焙(王府井店)"), shops(mall));
		filter(mall, R.id.btn_renshu_2); // two people
		assertEquals(List.of("1"), rows(mall, "shangpin_num"));
		choose(mall, R.id.btn_fenlei, R.id.lv_yiji, 1); // 休闲娱乐: none in this mall
		choose(mall, 0, R.id.lv_erji, 0);
		assertEquals(0, shops(mall).size());
		// An empty result shows its message but, unlike a failed load, no reload button.
		assertEquals("没有商品信息！", text(mall, R.id.tv_wss));
		assertTrue(!mall.findViewById(R.id.btn_reload).isShown());
		choose(mall, R.id.btn_fenlei, R.id.lv_yiji, 6); // 电影: no filters for it
		choose(mall, 0, R.id.lv_erji, 0);
		assertEquals(List.of("星光影城(王府井店)"), shops(mall));
		// The filter button is hidden while this category is chosen.
		assertTrue(!mall.findViewById(R.id.btn_shaixuan).isShown());

		choose(mall, R.id.btn_shangjia, R.id.lv_fenlei, 3); // 星光影城: clears the category
		assertEquals(List.of("星光影城(王府井店)"), shops(mall));
		// Opened from a mall, the shop screen shows its header, unlike from a pick.
		ShopActivity shop = open(mall, 0, ShopActivity.class);
		assertEquals("星光影城(王府井店)", text(shop, R.id.shop_name));
		assertEquals(List.of("星光影城2D电影票", "星光影城3D电影票"), rows(shop, "name"));
	}
}
