/*
 * Drives the account screens by taps as a user would. AppHost follows each screen that opens, and
 * the Backend started by AppTest answers the requests. Backend.lastCode and Backend.lastFeedback
 * read back what the server received. The static counter gives every registration a fresh phone
 * number, so tests do not collide. settle waits for progress dialogs to close, since that marks a
 * finished request, and toast returns the message a tap produces.
 */
package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melderio.tg0731.backend.Backend;
import com.melderio.tg0731.host.AppHost;
import com.melderio.tg0731.util.ShoucangTask;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, login, recovery, phone binding, member centre, favourites, feedback. */
public class AccountJobsTest extends AppTest {

	/**
	 * Counter behind phone(). It is static, so it keeps counting across all tests of the class in
	 * one run.
	 */
	private static int n;

	/** A phone number no other test uses: the prefix 1377 and a counter. */
	private static String phone() {
		// Example: the first call gives "13770000001" and the second "13770000002"; %07d pads the
		// counter so every number has 11 digits.
		return String.format("1377%07d", ++n);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the view and returns the text of the toast that follows. */
	private static String toast(View v) {
		return toastAfter(v::performClick);
	}

	/** Runs the main looper until no progress dialog shows (the app's requests have answered). */
	private static void settle() {
		// A ProgressDialog still showing means a request is pending. waitFor runs the looper until
		// none is showing and fails the test after 10000 ms.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000));
	}

	/** How many dialogs other than progress dialogs have shown. */
	private static long messages() {
		// Compared before and after a step, this proves the step showed no new message dialog.
		return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count();
	}

	private static SharedPreferences userInfo(Activity a) {
		// The preferences where the app keeps the logged-in user's uid and username.
		return a.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** Home, then the member tab (logged out), then its login screen. */
	private LoginActivity loginScreen() {
		return tap(tap(home(), R.id.btn_huiyuan, MemberActivity.class), R.id.btn_login, LoginActivity.class);
	}

	/** Registers a new phone and returns the member centre once it shows the server's profile. */
	private MemberActivity register(String phone) {
		return register(tap(loginScreen(), R.id.btn_zhuce, ZhuceActivity.class), phone);
	}

	/**
	 * Fills every field that registerAndLoginAnswerBadInput checks one by one: phone, password,
	 * matching repeat and the ticked agreement.
	 */
	private static MemberActivity register(ZhuceActivity z, String phone) {
		type(z, R.id.et_phone, phone);
		type(z, R.id.et_pwd, "abc123");
		type(z, R.id.et_pwd_re, "abc123");
		((CheckBox) z.findViewById(R.id.cb_xieyi)).setChecked(true);
		MemberActivity m = tap(z, R.id.btn_zhuce, MemberActivity.class);
		// tap returns as soon as MemberActivity opens, but the profile arrives later. settle waits
		// for it before the username is read.
		settle();
		assertEquals(phone, text(m, R.id.tv_username));
		return m;
	}

	@Test
	public void registerStoresProfileAndOpensMemberCentre() {
		ZhuceActivity z = tap(loginScreen(), R.id.btn_zhuce, ZhuceActivity.class);
		ShangpinActivity xieyi = tap(z, R.id.tv_xieyi, ShangpinActivity.class);
		// The agreement link opens ShangpinActivity, whose WebView loads the url_xieyi string.
		assertEquals(z.getString(R.string.url_xieyi),
				shadowOf((WebView) xieyi.findViewById(R.id.wv_shangpin)).getLastLoadedUrl());
		assertTrue(AppHost.visibleTexts(xieyi).contains("注册协议"));
		MemberActivity m = register(z, phone());
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(userInfo(m).getString("uid", "").length() > 0);
		// A new registration has no phone bound, even though the phone number became the username.
		assertEquals("未绑定", text(m, R.id.tv_mobile_flag));
	}

	@Test
	public void loginByNameOpensMemberTab() {
		LoginActivity l = loginScreen();
		type(l, R.id.et_username, "tester");
		type(l, R.id.et_pwd, "123456");
		MemberActivity m = tap(l, R.id.btn_login, MemberActivity.class);
		assertEquals("登陆成功！", ShadowToast.getTextOfLatestToast());
		// The username is saved at login, before the profile request. settle then waits for this
		// seed user's jinbi of 10 and jinfen of 120.
		assertEquals("tester", userInfo(m).getString("username", null));
		settle();
		assertEquals("tester", text(m, R.id.tv_username));
		assertEquals("10", text(m, R.id.tv_jinbi));
		assertEquals("120", text(m, R.id.tv_jinfen));
	}

	@Test
	public void recoveredPasswordLogsInByPhone() {
		String phone = "13900000007"; // a seed user with this phone bound
		ZhaohuiActivity z = tap(loginScreen(), R.id.btn_zhaohui, ZhaohuiActivity.class);
		type(z, R.id.et_phone, phone);
		assertEquals("获取成功！请接收短信并输入。", toast(z.findViewById(R.id.btn_yanzhengma)));
		// The code the server generated for this phone is read from Backend instead of arriving by
		// SMS.
		type(z, R.id.et_yanzhengma, Backend.lastCode(phone));
		type(z, R.id.et_pwd, "new456");
		type(z, R.id.et_pwd_re, "new456");
		assertEquals("密码已重置，请重新登录！", toast(z.findViewById(R.id.btn_sub)));
		// The reset closes the recovery screen. Logging in by the bound phone then proves the new
		// password took effect.
		assertTrue(z.isFinishing());
		LoginActivity l = loginScreen();
		type(l, R.id.et_username, phone);
		type(l, R.id.et_pwd, "new456");
		MemberActivity m = tap(l, R.id.btn_login, MemberActivity.class);
		settle();
		assertEquals(phone, text(m, R.id.tv_username));
	}

	@Test
	public void bindingShowsPhoneAsBound() {
		String phone = phone();
		MemberActivity m = register(phone);
		// Tapping the 未绑定 flag opens the binding screen, which was started for a result.
		BandingActivity b = tap(m, R.id.tv_mobile_flag, BandingActivity.class);
		type(b, R.id.et_phone, phone);
		assertEquals("获取成功！请接收短信并输入。", toast(b.findViewById(R.id.btn_yanzhengma)));
		type(b, R.id.et_yanzhengma, Backend.lastCode(phone));
		b.findViewById(R.id.btn_sub).performClick();
		assertTrue(AppHost.waitFor(b::isFinishing, 10000));
		// the host hands the result back to the member centre that asked for it
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent,
				shadowOf(b).getResultCode(), null);
		// After the result, the member centre reloads the profile, which now shows the bound
		// phone.
		settle();
		assertEquals(phone, text(m, R.id.tv_mobile));
		assertEquals("已绑定", text(m, R.id.tv_mobile_flag));
	}

	@Test
	public void memberCentreSignsInOnceAndLogsOut() {
		assertTrue(AppHost.visibleTexts(tap(home(), R.id.btn_huiyuan, MemberActivity.class)).contains("立即登录"));
		MemberActivity m = register(phone());
		// A new account starts at 0 jinfen, and one sign-in adds 5.
		assertEquals("0", text(m, R.id.tv_jinfen));
		m.findViewById(R.id.btn_qiandao).performClick();
		settle();
		assertEquals("5", text(m, R.id.tv_jinfen));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("签到成功"));
		assertTrue(AppHost.visibleTexts(m).contains("累计签到1天"));
		// a second sign-in the same day (the button is hidden now; a screen opened before still
		// offers it): the server says already, nothing more is counted, and the first sign-in's
		// message shows no second time
		long messages = messages();
		m.findViewById(R.id.btn_qiandao).performClick();
		settle();
		// Equal counts mean the repeated sign-in showed no new non-progress dialog.
		assertEquals(messages, messages());
		assertTrue(AppHost.visibleTexts(m).contains("累计签到1天"));
		assertEquals("5", text(m, R.id.tv_jinfen));
		ShoucangActivity s = tap(m, R.id.rel_shoucang, ShoucangActivity.class);
		// A new account has no favourites, so the list screen shows its empty text.
		assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(s).contains("没有收藏！"), 10000));
		m.findViewById(R.id.btn_zhuxiao).performClick();
		// Logout asks for confirmation. The positive button clears uid, and the tab offers login
		// again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(m).contains("立即登录"), 10000));
		assertEquals("", userInfo(m).getString("uid", ""));
	}

	@Test
	public void favouritesPageByFooterAndDelete() {
		MemberActivity m = register(phone());
		String uid = userInfo(m).getString("uid", null);
		// Each ShoucangTask ends with a toast, so 11 more toasts mean all the adds have answered.
		int shown = ShadowToast.shownToastCount();
		// gids 101 to 111 make 11 favourites, one more than a page of ten, so a second page
		// exists.
		for (int gid = 101; gid <= 111; gid++)
			new ShoucangTask(m, new String[] { "uid", "gid", "act" }, new String[] { uid, "" + gid, "add" }, "收藏成功！")
					.execute(m.getString(R.string.url) + m.getString(R.string.url_shoucang));
		assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() == shown + 11, 10000));
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
		ShoucangActivity s = tap(m, R.id.rel_shoucang, ShoucangActivity.class);
		ListView list = list(s);
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals(10 + 1, list.getAdapter().getCount()); // ten rows and the footer
		// Position 10, after the ten rows, is the footer.
		View footer = list.getAdapter().getView(10, null, list);
		footer.performClick();
		// The second page holds one row, fewer than ten, so the footer hides.
		assertTrue(AppHost.waitFor(() -> footer.getVisibility() == View.GONE, 10000)); // no more pages
		assertEquals(11 + 1, list.getAdapter().getCount());
		Object first = ((Map<?, ?>) list.getAdapter().getItem(0)).get("id");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("已删除收藏！", toast(row.findViewById(R.id.btn_delshoucang)));
		// Deleting row 0 brings the count back to ten rows plus the footer, and a different
		// favourite moves to the top.
		assertEquals(10 + 1, list.getAdapter().getCount());
		assertNotEquals(first, ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
	}

	/** Settings (tab 4), then its feedback screen. */
	private FeedbackActivity feedback() {
		tap(home(), R.id.btn_huiyuan, MemberActivity.class);
		return tap(AppHost.switchTab(3), R.id.rel_feedback, FeedbackActivity.class);
	}

	@Test
	public void feedbackReachesServer() {
		FeedbackActivity f = feedback();
		type(f, R.id.et_ques, "团购很好用");
		type(f, R.id.et_qq, "12345");
		f.findViewById(R.id.send_feedback).performClick();
		settle();
		assertEquals("提交成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The backend records feedback as tab-separated fields ending with contact then text, so
		// endsWith checks that both arrived in that order.
		assertTrue(Backend.lastFeedback().endsWith("\t12345\t团购很好用"));
	}

	@Test
	public void registerAndLoginAnswerBadInput() {
		LoginActivity l = loginScreen();
		// Empty fields are refused before any request is made.
		assertEquals("用户名、密码不能为空！", toast(l.findViewById(R.id.btn_login)));
		type(l, R.id.et_username, "tester");
		type(l, R.id.et_pwd, "wrong");
		assertEquals("登录错误\n请检查用户名或密码是否正确！", toast(l.findViewById(R.id.btn_login)));
		type(l, R.id.et_username, phone());
		// An all-digit username is treated as a phone, and phone login needs a bound phone.
		assertEquals("该手机号未绑定,请用用户名登录！", toast(l.findViewById(R.id.btn_login)));
		ZhuceActivity z = tap(l, R.id.btn_zhuce, ZhuceActivity.class);
		View go = z.findViewById(R.id.btn_zhuce);
		assertEquals("请输入手机号", toast(go));
		type(z, R.id.et_phone, "13800000000");
		type(z, R.id.et_pwd, "abc123");
		assertEquals("请输入密码", toast(go));
		type(z, R.id.et_pwd_re, "abc124");
		assertEquals("两次密码输入不相同", toast(go));
		type(z, R.id.et_pwd_re, "abc123");
		assertEquals("请勾选用户协议", toast(go));
		((CheckBox) z.findViewById(R.id.cb_xieyi)).setChecked(true);
		// Every local check passes, and the server refuses because 13800000000 is already
		// registered.
		assertEquals("手机号已被注册！\n注册失败", toast(go));
	}

	@Test
	public void codeScreensAnswerBadInput() {
		String phone = phone();
		ZhaohuiActivity z = tap(loginScreen(), R.id.btn_zhaohui, ZhaohuiActivity.class);
		type(z, R.id.et_phone, "1380000");
		// Seven digits fail the local phone format check.
		assertEquals("请输入正确的手机号", toast(z.findViewById(R.id.btn_yanzhengma)));
		type(z, R.id.et_phone, phone);
		// A new phone that is registered but not bound cannot receive a recovery code.
		assertEquals("该手机未被绑定,请先绑定手机！", toast(z.findViewById(R.id.btn_yanzhengma)));
		type(z, R.id.et_phone, "13800000000");
		type(z, R.id.et_yanzhengma, "0000");
		type(z, R.id.et_pwd, "new456");
		type(z, R.id.et_pwd_re, "new457");
		assertEquals("两次密码输入不相同", toast(z.findViewById(R.id.btn_sub)));
		type(z, R.id.et_pwd_re, "new456");
		// The server rejects the made-up code for this phone.
		assertEquals("短信验证码错误！请重新获取\n找回密码失败", toast(z.findViewById(R.id.btn_sub)));
		BandingActivity b = tap(register(phone), R.id.tv_mobile_flag, BandingActivity.class);
		type(b, R.id.et_phone, "13800000000");
		assertEquals("该手机号已注册过！\n请换个手机号，如果不记得密码，请尝试找回密码！",
				toast(b.findViewById(R.id.btn_yanzhengma)));
		type(b, R.id.et_phone, phone);
		// Submitting before a code has been requested is refused locally.
		assertEquals("请先验证手机号", toast(b.findViewById(R.id.btn_sub)));
		type(b, R.id.et_yanzhengma, "0000");
		assertEquals("短信验证码错误！\n注册失败", toast(b.findViewById(R.id.btn_sub)));
	}

	@Test
	public void feedbackNeedsTextAndContactWithinLimit() {
		FeedbackActivity f = feedback();
		assertEquals("请填写建议、联系方式！", toast(f.findViewById(R.id.send_feedback)));
		type(f, R.id.et_ques, "团购很好用");
		assertEquals("请填写建议、联系方式！", toast(f.findViewById(R.id.send_feedback)));
		EditText ques = (EditText) f.findViewById(R.id.et_ques);
		// The content_limit string gives the maximum length of the question field.
		int limit = Integer.parseInt(f.getString(R.string.content_limit));
		ques.setText(new String(new char[limit]).replace('\0', 'a'));
		ques.setSelection(limit);
		// Inserting at the limit is rejected. The length stays at limit, and the
		// edit_content_limit toast shows.
		ques.getText().insert(limit, "b");
		assertEquals(limit, ques.getText().length());
		assertEquals(f.getString(R.string.edit_content_limit), ShadowToast.getTextOfLatestToast());
	}
}
