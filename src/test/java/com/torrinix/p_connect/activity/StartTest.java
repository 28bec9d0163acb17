/*
 * Robolectric tests of the start screen: what the launch intent opens, the version line, the
 * stored registration id, the login and regist buttons, and the skip to my clinics when already
 * logged in. A further test checks the analytics page view sent by each screen, read back from the
 * log lines that the analytics stub writes under the tag Analytics.
 */
package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.PreferencesAccess;

import com.torrinix.p_connect.data.ClinicSerializeData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {

	@Test
	public void startScreenShowsVersionStoresRegistrationIdAndOpensLoginAndRegist() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = started(launch);
		assertTrue(main instanceof MainActivity);

		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0.0", versionName);
		assertEquals("version:" + versionName, text(main, R.id.version));
		// The id is written after the screen is up, so the test polls until regid is no longer
		// empty.
		waitFor(() -> !"".equals(PreferencesAccess.readStr(app, "regid")));

		main.findViewById(R.id.titleBtnLogin).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.titleBtnRegist).performClick();
		assertEquals(RegistActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startScreenGoesStraightToMyClinicsWhenLoggedIn() throws Exception {
		// A stored status of 1 makes the start screen forward to my clinics and finish itself.
		PreferencesAccess.writeInt(app, "status", 1);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MyClinicActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void everyScreensPageViewReachesAnalytics() throws Exception {
		start(MainActivity.class);
		loggedIn(1, "あおば歯科", 0);
		Class<?>[] screens = {LoginActivity.class, RegistActivity.class, MyClinicActivity.class,
			MyClinicAddActivity.class, BarcodeActivity.class, PointActivity.class, ScheduleActivity.class,
			ShopListActivity.class, ShopDetailActivity.class, NewsListActivity.class, NewsDetailActivity.class};
		for (Class<?> screen : screens) {
			start(screen.asSubclass(Activity.class));
		}
		ClinicSerializeData clinics = new ClinicSerializeData();
		clinics.setClinicDataList(new ArrayList<>());
		// The delete screen reads a clinic_list extra; an empty ClinicSerializeData list lets it
		// open.
		started(new Intent(app, MyClinicDeleteActivity.class).putExtra("clinic_list", clinics));
		start(MyEditActivity.class).findViewById(R.id.editBtn).performClick();

		List<String> views = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			// 11 is the length of "page view: ", so each entry keeps just the screen name that
			// follows it.
			views.add(item.msg.substring(item.msg.indexOf("page view: ") + 11));
		}
		// One view per screen in start order: the start screen first, then the eleven screens of
		// the loop, then delete and edit, 14 in all.
		assertEquals(List.of("TOP画面", "ログイン画面", "新規登録画面", "MYクリニック画面", "MYクリニック追加画面",
				"バーコード画面", "ポイント情報画面", "予定・履歴画面", "医院情報画面", "医院情報詳細画面", "お知らせ画面",
				"お知らせ詳細画面", "MYクリニック削除画面", "登録情報変更画面"), views);
	}
}
