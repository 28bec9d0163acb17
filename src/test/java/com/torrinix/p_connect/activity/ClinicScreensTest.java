/*
 * Drives the clinic screens, namely card, points, schedule, branches, news and their details,
 * against the seed data, and checks what they show, which intents they send and how they move
 * between each other. Each test first stores a logged-in user with a chosen clinic. rows flattens
 * a list into one string, so a whole list is compared in one assertion.
 */
package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.PreferencesAccess;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ClinicScreensTest extends AppTestBase {

	/** The text of each row of the screen's list, separators included. */
	static String rows(ListActivity screen, int... ids) {
		// Each row comes from the adapter's getView with no view to reuse. A row with
		// R.id.listView_initial is a separator and prints as [its text]|; any other row prints
		// each given id's text followed by a space, then |, as in [2026/11/12]|100 pt 来院 |.
		ListView list = screen.getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView sep = (TextView) row.findViewById(R.id.listView_initial);
			if (sep != null) {
				rows.append('[').append(sep.getText()).append(']');
			} else {
				for (int id : ids) {
					rows.append(((TextView) row.findViewById(id)).getText()).append(' ');
				}
			}
			rows.append('|');
		}
		return rows.toString();
	}

	static String nextScreen(Activity from) {
		// The shadow hands out each started intent once, so repeated calls see the next one.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void cardShowsTheUserTheNextReservationAndTheBarcode() throws Exception {
		// Clinic 1 with an unread count of 2; the title comes from the stored clinic name, while
		// the user, number and reservation come from the server.
		loggedIn(1, "あおば歯科", 2);
		BarcodeActivity card = start(BarcodeActivity.class);

		assertEquals("あおば歯科", text(card, R.id.title));
		assertEquals("山田 花子 様", text(card, R.id.userName));
		assertEquals("診察券番号：A-0012", text(card, R.id.medicalNo));
		assertEquals("0000000001", text(card, R.id.userid));
		assertEquals(View.VISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals("2030/01/15", text(card, R.id.reserveDate));
		assertEquals("11:00", text(card, R.id.reserveTime));
		assertEquals("あおば歯科 本院", text(card, R.id.reserveShop));
		assertNotNull(((ImageView) card.findViewById(R.id.barcodeImg)).getDrawable());
		// The stored count of 2 must show as a badge on the news button.
		assertEquals("2", MyClinicTest.badge(card.getWindow().getDecorView()));
	}

	@Test
	public void cardHidesAMissingReservationAndFallsBackToTheStoredUser() throws Exception {
		// Clinic 3 has no upcoming reservation, and a count of 0 draws no badge.
		loggedIn(3, "かえで内科", 0);
		BarcodeActivity card = start(BarcodeActivity.class);
		assertEquals("診察券番号：K-0456", text(card, R.id.medicalNo));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertNull(MyClinicTest.badge(card.getWindow().getDecorView()));

		// With the server gone the card alerts err_connect yet still shows the user, number and
		// barcode; the expected values are those of the first, successful load.
		stopServer();
		card = start(BarcodeActivity.class);
		assertEquals(card.getString(R.string.err_connect), alert());
		assertEquals("山田 花子 様", text(card, R.id.userName));
		assertEquals("診察券番号：K-0456", text(card, R.id.medicalNo));
		assertEquals("0000000001", text(card, R.id.userid));
		assertNotNull(((ImageView) card.findViewById(R.id.barcodeImg)).getDrawable());
	}

	@Test
	public void pointsShowTheTotalAndEntriesUnderTheirDays() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		PointActivity points = start(PointActivity.class);
		// The total 1400 equals 100 + 1200 + 100, the three entries below; entries sit under one
		// separator per day, newest day first, and amounts show a thousands separator.
		assertEquals("1400", text(points, R.id.pointSum));
		assertEquals("[2026/11/12]|100 pt 来院 |[2026/10/05]|1,200 pt 歯ブラシ購入 |100 pt 来院 |",
				rows(points, R.id.pointlist_name, R.id.pointlist_remarks));
	}

	@Test
	public void scheduleShowsReservationsUnderTheirDates() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		ScheduleActivity schedule = start(ScheduleActivity.class);
		// Reservations show newest first, past ones included, each under a separator with its date
		// and time.
		assertEquals("[2030/02/20 09:30]|クリーニング |[2030/01/15 11:00]|定期検診 |[2026/11/12 15:30]|歯石の除去 |"
				+ "[2026/10/05 10:00]|虫歯の治療 |", rows(schedule, R.id.schedulelist_treatment));
	}

	@Test
	public void clinicListsTurnedOrLeftWhileLoadingShowTheirResultOnlyOnTheScreenInView() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		// For each list screen: turned while loading, the new instance must fill its list; then a
		// fresh instance is left while its call is held.
		List<Class<? extends ListActivity>> screens = Arrays.asList(PointActivity.class,
				ScheduleActivity.class, ShopListActivity.class, NewsListActivity.class);
		for (Class<? extends ListActivity> screen : screens) {
			assertTrue(turnWhileLoading(screen).getListView().getCount() > 0);
			// leaveWhileLoading expects the server to be held before the screen starts.
			holdServer(true);
			leaveWhileLoading(Robolectric.buildActivity(screen).setup());
			// leaveWhileLoading stopped the server, so the next screen in the loop needs a new
			// one.
			startServer();
		}
	}

	@Test
	public void branchesListAndDetailSendMailDialAndMapIntents() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		ShopListActivity shops = start(ShopListActivity.class);
		assertEquals("あおば歯科 本院 |あおば歯科 駅前分院 |", rows(shops, R.id.shoplist_name));

		// Position 0 is the main branch; next builds the detail screen from the intent the list
		// sent.
		shops.getListView().performItemClick(null, 0, 0);
		Activity detail = next(shops);
		assertEquals("〒100-0001", text(detail, R.id.zip));
		assertEquals("東京都千代田区千代田1-1", text(detail, R.id.address));
		assertEquals("あおばビル2F", text(detail, R.id.address2));
		assertEquals("03-0000-0001", text(detail, R.id.tel));

		detail.findViewById(R.id.mailBtn).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:honin@aoba.example.com", intent.getDataString());
		detail.findViewById(R.id.telBtn).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:03-0000-0001", intent.getDataString());
		detail.findViewById(R.id.mapBtn).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The map intent is a geo URI with the branch's latitude and longitude as both centre and
		// query, at zoom 16.
		assertEquals("geo:35.6852,139.7528?q=35.6852,139.7528&z=16", intent.getDataString());

		// Back does more than close the detail: it starts the branch list and finishes itself.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShopListActivity.class.getName(), nextScreen(detail));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void branchDetailHidesButtonsForMissingValues() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		ShopListActivity shops = start(ShopListActivity.class);
		// Position 1 is the second branch, whose mail, phone and position are missing, so each of
		// the three buttons is hidden.
		shops.getListView().performItemClick(null, 1, 1);
		Activity detail = next(shops);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.mailBtn).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.telBtn).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.mapBtn).getVisibility());
	}

	@Test
	public void newsClearsTheUnreadCountAndOpensItsDetail() throws Exception {
		// Clinic count 2 and total 3: opening news must subtract the clinic's 2 from the total (3
		// - 2 = 1), zero the clinic's own count, set reload_flg to 1 and clear the count on the
		// server too.
		loggedIn(1, "あおば歯科", 2);
		PreferencesAccess.writeInt(app, "sum_badge", 3);
		NewsListActivity news = start(NewsListActivity.class);

		assertEquals("2026/12/01 年末年始の休診のお知らせ |2026/11/20 駅前分院を開院しました |",
				rows(news, R.id.newslist_date, R.id.newslist_name));
		assertEquals(0, PreferencesAccess.readInt(app, "badge"));
		assertEquals(1, PreferencesAccess.readInt(app, "sum_badge"));
		assertEquals(1, PreferencesAccess.readInt(app, "reload_flg"));
		// The server's my-clinic reply nests arrays; entry [0][0] is clinic 1, whose badge must
		// now be 0.
		JSONArray clinics = new DBA().getMyClinic(1).getJSONArray("data");
		assertEquals(0, clinics.getJSONArray(0).getJSONObject(0).getInt("badge"));

		// Item 1 is the older news, which has a link: its link title becomes the button text and a
		// tap opens the link URL.
		news.getListView().performItemClick(null, 1, 1);
		Activity detail = next(news);
		assertEquals("駅前分院を開院しました", text(detail, R.id.news_title));
		assertEquals("2026/11/20", text(detail, R.id.news_date));
		assertEquals("丸の内に駅前分院を開院しました。", text(detail, R.id.comment));
		assertEquals("分院の案内", text(detail, R.id.webBtn));
		detail.findViewById(R.id.webBtn).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://aoba.example.com/ekimae", web.getDataString());

		// Back starts the news list again, where item 0 has no link, so its detail hides the web
		// button.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		news = (NewsListActivity) next(detail);
		news.getListView().performItemClick(null, 0, 0);
		detail = next(news);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.webBtn).getVisibility());
	}

	@Test
	public void tabsAndBottomButtonsMoveBetweenTheClinicScreens() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		// Each row is source screen, button id, expected target; the detail screens here start
		// without extras.
		Object[][] moves = {
			{BarcodeActivity.class, R.id.tab_point, PointActivity.class},
			{BarcodeActivity.class, R.id.tab_schedule, ScheduleActivity.class},
			{BarcodeActivity.class, R.id.bottom_btn2, ShopListActivity.class},
			{BarcodeActivity.class, R.id.bottom_btn3, NewsListActivity.class},
			{PointActivity.class, R.id.tab_barcode, BarcodeActivity.class},
			{PointActivity.class, R.id.tab_schedule, ScheduleActivity.class},
			{PointActivity.class, R.id.bottom_btn2, ShopListActivity.class},
			{PointActivity.class, R.id.bottom_btn3, NewsListActivity.class},
			{ScheduleActivity.class, R.id.tab_barcode, BarcodeActivity.class},
			{ScheduleActivity.class, R.id.tab_point, PointActivity.class},
			{ScheduleActivity.class, R.id.bottom_btn2, ShopListActivity.class},
			{ScheduleActivity.class, R.id.bottom_btn3, NewsListActivity.class},
			{ShopListActivity.class, R.id.bottom_btn1, BarcodeActivity.class},
			{ShopListActivity.class, R.id.bottom_btn3, NewsListActivity.class},
			{NewsListActivity.class, R.id.bottom_btn1, BarcodeActivity.class},
			{NewsListActivity.class, R.id.bottom_btn2, ShopListActivity.class},
			{ShopDetailActivity.class, R.id.bottom_btn1, BarcodeActivity.class},
			{ShopDetailActivity.class, R.id.bottom_btn3, NewsListActivity.class},
			{NewsDetailActivity.class, R.id.bottom_btn1, BarcodeActivity.class},
			{NewsDetailActivity.class, R.id.bottom_btn2, ShopListActivity.class},
		};
		// Every move starts its source screen afresh and waits for its calls; the button must
		// start the target and finish the source.
		for (Object[] move : moves) {
			Activity from = start(((Class<?>) move[0]).asSubclass(Activity.class));
			from.findViewById((Integer) move[1]).performClick();
			assertEquals(((Class<?>) move[2]).getName(), nextScreen(from));
			assertTrue(from.isFinishing());
		}
	}
}
