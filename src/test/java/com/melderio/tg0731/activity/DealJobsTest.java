/*
 * Walks the deal screens: category lists with paging, the pickers, search, the discounts page, the
 * site directory, and deal pages opened from a push notification. Each test enters from home() and
 * waits on list rows with AppHost.waitFor, since loads are asynchronous. A system property named
 * backend.answer.<api> replaces the server's answer for that endpoint until AppTest.restore clears
 * it. pageFailsOnce makes the next page fail once, so each paging test also checks that a later
 * scroll retries.
 */
package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.melderio.tg0731.host.AppHost;
import com.melderio.tg0731.util.PushReceiver;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DealJobsTest extends AppTest {

	@Test
	public void todaysDealsListTheCategoryPageToTheEndAndOpenADeal() {
		MainActivity main = tap(home(), R.id.btn_food, MainActivity.class);
		ListView lv = list(main);
		// The first page holds ten rows.
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 10, 10000));
		assertEquals("美食", text(main, R.id.tv_fenlei));
		assertEquals("蜀香火锅双人套餐", rows(lv, "name").get(0));
		// A failed page must not stop paging: the scroll after it loads the remaining rows, up to
		// 18.
		pageFailsOnce(lv, "shangpin");
		scrollToEnd(lv);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 18, 10000));
		assertEquals("樱花日料包厢宴", rows(lv, "name").get(17));
		scrollToEnd(lv); // the last page was short: no more are asked for
		AppHost.idle(300);
		assertEquals(18, rows(lv, "name").size());
		// The footer at position 18 hides once the last page has loaded.
		assertEquals(View.GONE, lv.getAdapter().getView(18, null, lv).getVisibility());
		// Row 17 is the 18th deal. getNextStartedActivity reads the intent without following it,
		// and the url extra is that deal's page.
		lv.performItemClick(null, 17, 17);
		Intent deal = shadowOf(main).getNextStartedActivity();
		assertEquals(ShangpinActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18731/deal/118.html", deal.getStringExtra("url"));
	}

	@Test
	public void eachPickerReloadsTheListWithItsChoice() {
		MainActivity main = tap(home(), R.id.btn_food, MainActivity.class);
		ListView lv = list(main);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 10, 10000));
		// category, two levels: 休闲娱乐 then KTV; each category is listed once
		main.findViewById(R.id.btn_fenlei).performClick();
		// The first level lists ten categories, each once.
		assertEquals(10, ((AdapterView<?>) popup().getContentView().findViewById(R.id.lv_yiji)).getAdapter().getCount());
		pick(popup(), R.id.lv_yiji, 1);
		pick(popup(), R.id.lv_erji, 1);
		assertEquals("KTV", text(main, R.id.tv_fenlei));
		// Choosing KTV reloads the list with exactly its three deals.
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").equals(
				Arrays.asList("欢唱KTV小包3小时", "欢唱KTV大包欢唱套餐", "欢唱KTV周末通宵场")), 10000));
		// 酒店 tapped, the popup closed without a subcategory: the list stays KTV
		main.findViewById(R.id.btn_fenlei).performClick();
		pick(popup(), R.id.lv_yiji, 7);
		popup().dismiss();
		// sort: lowest price first
		main.findViewById(R.id.btn_paixu).performClick();
		pick(popup(), R.id.lv_fenlei, 3);
		// The waitFor result is not asserted here; the assertEquals after it checks the order.
		AppHost.waitFor(() -> rows(lv, "shopPrice").equals(Arrays.asList("68", "128", "298")), 10000);
		assertEquals(Arrays.asList("68", "128", "298"), rows(lv, "shopPrice"));
		// area, two levels: 东城区 then 东单
		main.findViewById(R.id.btn_shangquan).performClick();
		pick(popup(), R.id.lv_yiji, 1);
		pick(popup(), R.id.lv_erji, 2);
		assertEquals("东单", text(main, R.id.tv_shangquan));
		// The area narrows the KTV deals to the two of that area and keeps the price order.
		assertTrue(AppHost.waitFor(() -> rows(lv, "shopPrice").equals(Arrays.asList("68", "128")), 10000));
		assertEquals("欢唱KTV(东单店)", rows(lv, "sname").get(0));
		// hot search: 烤鸭, in every area
		main.findViewById(R.id.btn_hotsearch).performClick();
		pick(popup(), R.id.gridview_fenlei, 2);
		assertEquals("烤鸭", text(main, R.id.tv_fenlei));
		// Choosing a hot search resets the area to all areas.
		assertEquals("全部商圈", text(main, R.id.tv_shangquan));
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").equals(Arrays.asList("老北京烤鸭双人餐",
				"老北京烤鸭5-10人餐", "百味自助烤鸭10人以上团体餐", "老北京烤鸭10人宴会包厢")), 10000));
		// the category picker opens on the hot search's category; tapping it keeps the hot search
		main.findViewById(R.id.btn_fenlei).performClick();
		pick(popup(), R.id.lv_yiji, 0);
		popup().dismiss();
		// filter: no booking needed finds none of them
		main.findViewById(R.id.btn_shaixuan).performClick();
		View filter = popup().getContentView();
		filter.findViewById(R.id.btn_reserve).performClick();
		filter.findViewById(R.id.btn_sub).performClick();
		// btn_reserve then btn_sub applies the filter. No hot-search deal passes it, so tv_wss
		// shows the empty text.
		assertTrue(AppHost.waitFor(() -> "没有商品信息！".equals(text(main, R.id.tv_wss)), 10000));
		// a subcategory of the hot search's category ends the hot search: 火锅 without booking
		main.findViewById(R.id.btn_fenlei).performClick();
		// The second level is picked directly, because the popup opens on the hot search's
		// category.
		pick(popup(), R.id.lv_erji, 2);
		assertEquals("火锅", text(main, R.id.tv_fenlei));
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").equals(
				Arrays.asList("蜀香火锅单人特惠餐", "蜀香火锅100元代金券", "蜀香火锅双人套餐")), 10000));
		// filter: for two, a people count of a subcategory of 美食
		main.findViewById(R.id.btn_shaixuan).performClick();
		popup().getContentView().findViewById(R.id.btn_renshu_2).performClick();
		popup().getContentView().findViewById(R.id.btn_sub).performClick();
		// The two-person filter keeps only one of the three hot pot deals.
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").equals(Arrays.asList("蜀香火锅双人套餐")), 10000));
		// 酒店 offers no filter: the booking filter chosen under 美食 no longer applies
		main.findViewById(R.id.btn_fenlei).performClick();
		pick(popup(), R.id.lv_yiji, 7);
		pick(popup(), R.id.lv_erji, 0);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").equals(
				Arrays.asList("京华大酒店自助早餐", "安居快捷酒店标准间", "京华大酒店豪华大床房")), 10000));
		// The hotel category hides the filter button.
		assertEquals(View.GONE, main.findViewById(R.id.btn_shaixuan).getVisibility());
	}

	@Test
	public void aReusedRowShowsTheShopNameItHid() {
		// Row 201 has an empty shop name and row 202 has one; both come in a single page.
		System.setProperty("backend.answer.shangpin", "[" + row(201, "", "") + "," + row(202, "蜀香火锅(王府井店)", "") + "]");
		MainActivity main = tap(home(), R.id.btn_food, MainActivity.class);
		ListView lv = list(main);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 2, 10000));
		View row = lv.getAdapter().getView(0, null, lv);
		// An empty sname hides the shop label.
		assertEquals(View.GONE, row.findViewById(R.id.tv_sname).getVisibility());
		row = lv.getAdapter().getView(1, row, lv); // the row scrolls away and comes back with the next deal
		// The reused view must show the label again for a deal that has a shop name.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_sname).getVisibility());
	}

	@Test
	public void favouriteNeedsALogin() {
		MainActivity main = tap(home(), R.id.btn_wuxuyuyue, MainActivity.class);
		ListView lv = list(main);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 10, 10000));
		// Every row of the btn_wuxuyuyue list has reserve "1".
		assertTrue(rows(lv, "reserve").stream().allMatch("1"::equals));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_shoucang).performClick();
		// Without a uid in userInfo, favouriting is refused locally.
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());

		// A stored uid counts as logged in. The screen is opened again, and its favourite then
		// reaches the server.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.edit().putString("uid", "1").commit();
		MainActivity again = tap(home(), R.id.btn_wuxuyuyue, MainActivity.class);
		ListView lv2 = list(again);
		assertTrue(AppHost.waitFor(() -> rows(lv2, "name").size() == 10, 10000));
		lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.btn_shoucang).performClick();
		assertTrue(AppHost.waitFor(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void searchListsHotTermsAndTypedWords() {
		SearchActivity search = tap(home(), R.id.btn_search, SearchActivity.class);
		AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.gridview_fenlei);
		// The hot-term grid fills with ten terms from the server.
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10, 10000));
		ListView lv = list(search);
		grid.performItemClick(null, 3, 3); // 电影
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 4, 10000));
		// All four results belong to one cinema.
		assertTrue(rows(lv, "name").stream().allMatch(n -> n.startsWith("星光影城")));
		EditText box = (EditText) search.findViewById(R.id.et_search);
		box.setText("  ");
		search.findViewById(R.id.btn_search).performClick();
		AppHost.idle(300);
		// A blank query is ignored: after idling, the list still holds the four rows.
		assertEquals(4, rows(lv, "name").size());
		box.setText("餐");
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 10, 10000));
		pageFailsOnce(lv, "shangpin");
		scrollToEnd(lv);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() > 10, 10000));
		// Later pages of a typed search still match the word.
		assertTrue(rows(lv, "name").stream().allMatch(n -> n.contains("餐")));
	}

	@Test
	public void shootShowsDiscountsAndBuysOnTheDealPage() {
		ShootActivity shoot = tap(home(), R.id.btn_shoot, ShootActivity.class);
		ListView lv = list(shoot);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 10, 10000));
		int first = rows(lv, "name").indexOf("蜀香火锅单人特惠餐"); // 49 of 89
		View row = lv.getAdapter().getView(first, null, lv);
		// The row shows the deal's discount as text.
		assertEquals("5.5折", ((TextView) row.findViewById(R.id.tv_zhekou)).getText().toString());
		pageFailsOnce(lv, "shoot");
		scrollToEnd(lv);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() > 10, 10000));
		// row was built before paging, and its buy button still opens deal 104's page.
		row.findViewById(R.id.btn_qianggou).performClick();
		ShangpinActivity deal = AppHost.followTo(ShangpinActivity.class, 10000);
		assertEquals("http://127.0.0.1:18731/deal/104.html", shadowOf(web(deal)).getLastLoadedUrl());
		deal.findViewById(R.id.btn_back).performClick();
		// When the deal page was opened from the app, its back button finishes without starting
		// another screen.
		assertTrue(deal.isFinishing());
		assertEquals(null, shadowOf(deal).getNextStartedActivity());
	}

	@Test
	public void directoryListsSitesAndOpensASitesDeals() {
		DaquanActivity daquan = tap(home(), R.id.btn_tuangoudaquan, DaquanActivity.class);
		ListView lv = list(daquan);
		assertTrue(AppHost.waitFor(() -> rows(lv, "name").size() == 5, 10000));
		String texts = AppHost.visibleTexts(daquan);
		assertTrue(texts, texts.contains("乐团网\n网址：http://127.0.0.1:18731/site/1.html\n客服热线：400-660-1001\n"));
		assertEquals(View.GONE, lv.getAdapter().getView(3, null, lv).findViewById(R.id.tv_phone).getVisibility());
		assertEquals("http://127.0.0.1:18731/img/site1.png", rows(lv, "siteImg").get(0));
		lv.performItemClick(null, 3, 3); // 聚优惠
		MainActivity main = AppHost.followTo(MainActivity.class, 10000);
		ListView deals = list(main);
		assertTrue(AppHost.waitFor(() -> rows(deals, "name").size() > 0, 10000));
		assertTrue(rows(deals, "siteName").stream().allMatch("聚优惠"::equals));
	}

	@Test
	public void dealPageBackWalksHistoryThenLeaves() {
		// Builds the intent of a tapped JPush notification; PushReceiver reads the title and the
		// url from the extra JSON.
		Intent open = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		open.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "今日特惠");
		open.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"http://127.0.0.1:18731/deal/101.html\"}");
		new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), open);
		ShangpinActivity deal = AppHost.followTo(ShangpinActivity.class, 10000);
		assertEquals("今日特惠", text(deal, R.id.tv_title));
		WebView wv = web(deal);
		assertEquals("http://127.0.0.1:18731/deal/101.html", shadowOf(wv).getLastLoadedUrl());
		// the page loads, then the user follows a link on it
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1:18731/deal/101.html");
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1:18731/deal/102.html");
		back(deal);
		// With history present, back calls goBack once and the page stays open.
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals("http://127.0.0.1:18731/deal/101.html", wv.getUrl());
		assertFalse(deal.isFinishing());
		back(deal);
		// With no earlier entry left, the second back finishes the screen.
		assertTrue(deal.isFinishing());
		deal.findViewById(R.id.btn_back).performClick();
		// When the deal page was opened from a notification, its back button starts the home
		// screen.
		assertEquals(DaohangActivity.class.getName(),
				shadowOf(deal).getNextStartedActivity().getComponent().getClassName());
	}

	private static WebView web(Activity a) {
		// The WebView that ShangpinActivity loads deal pages into.
		return (WebView) a.findViewById(R.id.wv_shangpin);
	}

}
