/*
 * Robolectric tests that drive the my-clinic screens while AppTestBase helpers control the server
 * calls. They cover the clinic list with its badges and sections, the title menu, and the add,
 * delete and edit screens, including retries after a held, failed or cancelled call. The static
 * helpers are used in a set order: menu opens the popup, open taps an item and starts the
 * requested screen, confirm or tapAndConfirm tap a row and accept its dialog, and returnTo hands
 * the finished screen's result back. open only peeks at the pending for-result request and
 * returnTo then takes it off the queue. A screen that is opened and never returned would therefore
 * leave its request ahead of the next one.
 */
package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.DBA;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;
import com.torrinix.p_connect.data.ClinicData;
import com.torrinix.p_connect.data.PointData;
import com.torrinix.p_connect.list.ClinicAdapter;
import com.torrinix.p_connect.list.PointAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

public class MyClinicTest extends AppTestBase {

	/** The rows' names, separators included. */
	static String names(ListView list) {
		// Separator rows are ClinicData too, named by their kana, so they appear in the string;
		// each name ends with '|', e.g. "ア|あおば歯科|", and an empty list gives "".
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			names.append(((ClinicData) list.getItemAtPosition(i)).getName()).append('|');
		}
		return names.toString();
	}

	/** The text of the badge laid over the view, or null when none shows. */
	static String badge(View view) {
		// Depth first: a hidden badge gives null here, so the search goes on through later
		// siblings, and the first visible badge found wins.
		if (view instanceof BadgeView) {
			return view.getVisibility() == View.VISIBLE ? ((BadgeView) view).getText().toString() : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = badge(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** Opens the title menu and returns its items. */
	static ViewGroup menu(Activity myClinic) {
		myClinic.findViewById(R.id.titleMenuBtn).performClick();
		// The menu is read from the latest popup window the shadow application recorded, so it
		// only works after the click; children keep menu order, with logout at index 3.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the menu item and starts the screen it asks for. */
	static Activity open(Activity myClinic, int item) throws Exception {
		menu(myClinic).getChildAt(item).performClick();
		// peek leaves the for-result request queued, so returnTo can later take this same request.
		return started(shadowOf(myClinic).peekNextStartedActivityForResult().intent);
	}

	/** Hands the screen's result back to my clinics, as Android does when it closes. */
	static void returnTo(Activity myClinic, Activity screen) throws Exception {
		// Guards that the screen closed itself before its result code is read below.
		assertTrue(screen.isFinishing());
		ShadowActivity.IntentForResult request = shadowOf(myClinic).getNextStartedActivityForResult();
		// The request's own intent is passed back so the result matches what my clinics started;
		// the data is null, so only the result code travels, and waitForServer lets the reload
		// this triggers finish.
		shadowOf(myClinic).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
		waitForServer();
	}

	/** Taps the row and confirms, which starts the screen's server call. */
	static void confirm(Activity screen, int position) {
		ListView list = ((android.app.ListActivity) screen).getListView();
		// No row view is passed; the position also serves as the row id.
		list.performItemClick(null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the clicks queued on the main thread but does not wait for the server, so a
		// held call stays pending; tapAndConfirm adds that wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapAndConfirm(Activity screen, int position) throws Exception {
		confirm(screen, position);
		waitForServer();
	}

	@Test
	public void myClinicsLoadAgainAfterAFailedOrCancelledLoadAndWhenTurned() throws Exception {
		loggedIn(0, "", 0);
		// Held calls keep the first load running when back is pressed; failing them then shows the
		// connection error.
		holdServer(true);
		MyClinicActivity myClinic = Robolectric.buildActivity(MyClinicActivity.class).setup().get();
		backDuringCall();
		failHeldCalls();
		assertEquals(myClinic.getString(R.string.err_connect), alert());
		startServer();
		// Handing a result back (request code 0, result code 1) makes my clinics load again, which
		// retries the failed load.
		myClinic.onActivityResult(0, 1, null);
		waitForServer();
		assertEquals("ア|あおば歯科|カ|かえで内科|", names(myClinic.getListView()));

		// The list must come back full after the screen is turned while loading.
		assertEquals("ア|あおば歯科|カ|かえで内科|", names(turnWhileLoading(MyClinicActivity.class).getListView()));
	}

	@Test
	public void addAndDeleteWorkAgainAfterAFailedOrCancelledTry() throws Exception {
		loggedIn(0, "", 0);
		holdServer(true);
		MyClinicAddActivity add = Robolectric.buildActivity(MyClinicAddActivity.class).setup().get();
		backDuringCall();
		holdServer(false);
		// The add list still fills once the server lets calls through, even though back was
		// pressed during the held load.
		waitFor(() -> add.getListView().getCount() > 0);
		stopServer();
		// Position 1 is the first clinic, right after the ア separator; with the server stopped the
		// add fails and the screen stays open for the retry.
		tapAndConfirm(add, 1);
		assertEquals(add.getString(R.string.err_connect), alert());
		startServer();
		tapAndConfirm(add, 1);
		assertTrue(add.isFinishing());
		// The added clinic now shows in what DBA().getMyClinic(1) returns.
		assertTrue(new DBA().getMyClinic(1).toString().contains("いずみ整骨院"));

		// Restarts the server before a fresh my-clinic screen is started for the delete part.
		stopServer();
		startServer();
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		Activity delete = open(myClinic, 1);
		holdServer(true);
		// confirm alone leaves the delete call pending on the held server so back can cancel it.
		confirm(delete, 1);
		backDuringCall();
		failHeldCalls();
		assertEquals(delete.getString(R.string.err_connect), alert());
		startServer();
		tapAndConfirm(delete, 1);
		returnTo(myClinic, delete);
		// Deleting あおば歯科, the only ア clinic, also drops the ア separator.
		assertEquals("カ|かえで内科|", names(myClinic.getListView()));
	}

	@Test
	public void myClinicsListsTheUsersClinicsWithIconsAndBadgesAndOpensTheCard() throws Exception {
		loggedIn(0, "", 0);
		MyClinicActivity myClinic = start(MyClinicActivity.class);

		assertEquals(myClinic.getString(R.string.myclinic), text(myClinic, R.id.title));
		ListView list = myClinic.getListView();
		assertEquals("ア|あおば歯科|カ|かえで内科|", names(list));
		assertNotNull(((ClinicData) list.getItemAtPosition(1)).getIconImgDataByte());
		// getView builds each row fresh with no recycled view; あおば歯科 at 1 shows a badge of 2 and
		// かえで内科 at 3 shows none.
		assertEquals("2", badge(list.getAdapter().getView(1, null, list)));
		assertNull(badge(list.getAdapter().getView(3, null, list)));
		// The stored total is 2: the one badge of 2 plus none for かえで内科.
		assertEquals(2, PreferencesAccess.readInt(app, "sum_badge"));

		// Tapping a clinic stores its id, name and badge in preferences and starts the barcode
		// screen.
		list.performItemClick(null, 1, 1);
		assertEquals(1, PreferencesAccess.readInt(app, "clinicid"));
		assertEquals("あおば歯科", PreferencesAccess.readStr(app, "clinicname"));
		assertEquals(2, PreferencesAccess.readInt(app, "badge"));
		assertEquals(BarcodeActivity.class.getName(),
				shadowOf(myClinic).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longClinicAndPointListsGetAFastScroller() throws Exception {
		loggedIn(1, "あおば歯科", 0);
		List<ClinicData> clinics = new ArrayList<>();
		List<PointData> points = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			ClinicData clinic = new ClinicData();
			// i / 12 makes five runs of twelve: 0 to 11 get ア, 12 to 23 get カ, and so on up to 48
			// to 59 with ナ, so the list has 60 clinics and 5 separators.
			clinic.setNameIdxKana(String.valueOf("アカサタナ".charAt(i / 12)));
			clinic.setName("医院" + i);
			clinics.add(clinic);
			PointData point = new PointData();
			// Days run from 2026/10/10 to 2026/10/14 with twelve points each, so the point list
			// also gets five separators.
			point.setPointDay("2026/10/1" + i / 12);
			points.add(point);
		}
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		// The adapters are swapped in after start, replacing whatever the screens loaded, and the
		// looper idles so the lists take them up.
		myClinic.setListAdapter(new ClinicAdapter(myClinic, R.layout.listview_item, clinics));
		PointActivity pointList = start(PointActivity.class);
		pointList.setListAdapter(new PointAdapter(pointList, R.layout.pointlist_item, points));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(myClinic.getListView().isFastScrollEnabled());
		assertTrue(pointList.getListView().isFastScrollEnabled());
	}

	@Test
	public void menuOpensAddDeleteEditAndLogsOut() throws Exception {
		loggedIn(0, "", 0);
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		ViewGroup menu = menu(myClinic);
		// Four items: add, delete and edit at 0 to 2, and logout at 3.
		assertEquals(4, menu.getChildCount());
		assertEquals(myClinic.getString(R.string.logout), ((TextView) menu.getChildAt(3)).getText().toString());

		Class<?>[] screens = {MyClinicAddActivity.class, MyClinicDeleteActivity.class, MyEditActivity.class};
		for (int item = 0; item < screens.length; item++) {
			menu.getChildAt(item).performClick();
			// getNext takes each request off the queue, so every pass sees only the screen its own
			// click asked for.
			Intent intent = shadowOf(myClinic).getNextStartedActivityForResult().intent;
			assertEquals(screens[item].getName(), intent.getComponent().getClassName());
		}

		// Logout asks first; accepting and waiting for the server sets the stored status to 0,
		// starts the start screen and closes my clinics.
		menu.getChildAt(3).performClick();
		assertEquals(myClinic.getString(R.string.msg_logout), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForServer();
		assertEquals(0, PreferencesAccess.readInt(app, "status"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(myClinic).getNextStartedActivity().getComponent().getClassName());
		assertTrue(myClinic.isFinishing());
	}

	@Test
	public void addListsOnlyClinicsNotYetAddedAndAddsTheTappedOne() throws Exception {
		loggedIn(0, "", 0);
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		Activity add = open(myClinic, 0);
		ListView list = ((MyClinicAddActivity) add).getListView();
		// Only いずみ整骨院 is offered, since あおば歯科 and かえで内科 are already the user's clinics.
		assertEquals("ア|いずみ整骨院|", names(list));
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list)
				.findViewById(R.id.add_image).getVisibility());

		// This tap only checks the dialog text; tapAndConfirm taps the row again and accepts the
		// newest dialog.
		list.performItemClick(null, 1, 1);
		assertEquals("いずみ整骨院" + add.getString(R.string.msg_add), alert());
		tapAndConfirm(add, 1);
		returnTo(myClinic, add);

		// いずみ整骨院 is sorted into the ア run after あおば歯科.
		assertEquals("ア|あおば歯科|いずみ整骨院|カ|かえで内科|", names(myClinic.getListView()));
		assertEquals(myClinic.getString(R.string.msg_add_success), alert());
	}

	@Test
	public void deleteRemovesTheTappedClinic() throws Exception {
		loggedIn(0, "", 0);
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		Activity delete = open(myClinic, 1);
		ListView list = ((MyClinicDeleteActivity) delete).getListView();
		assertEquals("ア|あおば歯科|カ|かえで内科|", names(list));

		tapAndConfirm(delete, 1);
		returnTo(myClinic, delete);

		assertEquals("カ|かえで内科|", names(myClinic.getListView()));
		assertEquals(myClinic.getString(R.string.msg_del_success), alert());
	}

	/**
	 * Fills all four fields and clicks without waiting, so a held server keeps the update pending;
	 * edit adds the wait.
	 */
	private static void type(Activity edit, String mail, String now, String pwd, String again) {
		((TextView) edit.findViewById(R.id.editMail)).setText(mail);
		((TextView) edit.findViewById(R.id.editNowPwd)).setText(now);
		((TextView) edit.findViewById(R.id.editNewPwd)).setText(pwd);
		((TextView) edit.findViewById(R.id.editRenewPwd)).setText(again);
		edit.findViewById(R.id.editBtn).performClick();
	}

	private static void edit(Activity edit, String mail, String now, String pwd, String again)
			throws Exception {
		type(edit, mail, now, pwd, again);
		waitForServer();
	}

	@Test
	public void editChangesMailAndPasswordOnTheServerAndKeepsThemStored() throws Exception {
		loggedIn(0, "", 0);
		MyClinicActivity myClinic = start(MyClinicActivity.class);
		Activity edit = open(myClinic, 2);
		assertEquals(edit.getString(R.string.myedit), text(edit, R.id.title));
		assertEquals("hanako@example.com", text(edit, R.id.editMail));

		// A mail change with every password field empty leaves the stored password hana1234 in
		// place.
		edit(edit, "hanako@example.net", "", "", "");
		returnTo(myClinic, edit);
		assertEquals(myClinic.getString(R.string.msg_edit_success), alert());
		assertTrue(Util.checkPassword("hana1234", PreferencesAccess.readStr(app, "pass")));

		edit = open(myClinic, 2);
		edit(edit, "hanako@example.net", "hana1234", "sakura", "sakura");
		returnTo(myClinic, edit);
		assertEquals("hanako@example.net", PreferencesAccess.readStr(app, "mail"));
		// The new password is not stored as plain text, yet checkPassword accepts the stored form.
		assertFalse(PreferencesAccess.readStr(app, "pass").contains("sakura"));
		assertTrue(Util.checkPassword("sakura", PreferencesAccess.readStr(app, "pass")));
		// The server accepts the new mail and password for a login.
		assertEquals("OK", new DBA().login("hanako@example.net", "sakura", "").getString("ret"));
	}

	@Test
	public void editChecksEachRuleBeforeSending() throws Exception {
		loggedIn(0, "", 0);
		MyEditActivity edit = start(MyEditActivity.class);
		// Each row holds mail, current, new and repeated password, then the R.string field of the
		// expected error; e.g. hana1234 with abcd and abce gives err_not_same_pass, and abc twice
		// gives err_short_pass.
		String[][] cases = {
			{"", "", "", "", "err_no_mail"},
			{"hanako@example.com", "", "", "", "warn_no_edit"},
			{"hanako@example.com", "", "abcd", "abcd", "err_no_now_pass"},
			{"hanako@example.com", "hana1234", "", "abcd", "err_no_new_pass"},
			{"hanako@example.com", "hana1234", "abcd", "", "err_no_renew_pass"},
			{"hanako@example.com", "wrong", "abcd", "abcd", "err_now_pass"},
			{"hanako@example.com", "hana1234", "abcd", "abce", "err_not_same_pass"},
			{"hanako@example.com", "hana1234", "abc", "abc", "err_short_pass"},
		};
		for (String[] c : cases) {
			edit(edit, c[0], c[1], c[2], c[3]);
			// Reflection turns the field name into its resource id, so a misspelt name throws
			// NoSuchFieldException.
			int message = R.string.class.getField(c[4]).getInt(null);
			assertEquals(c[4], edit.getString(message), alert());
			assertTrue(c[4], !edit.isFinishing());
		}
		// No case reached the server: the update call never appears in its log.
		assertTrue(serverLog().indexOf("update_my_data") < 0);
	}

	@Test
	public void editWorksAgainAfterACancelledTryAndKeepsAnUpdateLeftRunning() throws Exception {
		loggedIn(0, "", 0);
		MyEditActivity edit = start(MyEditActivity.class);
		holdServer(true);
		// Typed without waiting, so the update is still held when back is pressed.
		type(edit, "hanako@example.net", "", "", "");
		backDuringCall();
		failHeldCalls();
		assertEquals(edit.getString(R.string.err_connect), alert());
		startServer();
		edit(edit, "hanako@example.net", "", "", "");
		assertTrue(edit.isFinishing());

		// This screen is left while its held update runs; after the restart, another one is
		// destroyed mid-update.
		ActivityController<MyEditActivity> left = Robolectric.buildActivity(MyEditActivity.class).setup();
		holdServer(true);
		type(left.get(), "hanako@example.org", "hana1234", "sakura", "sakura");
		leaveWhileLoading(left);

		startServer();
		left = Robolectric.buildActivity(MyEditActivity.class).setup();
		holdServer(true);
		type(left.get(), "hanako@example.org", "hana1234", "sakura", "sakura");
		// Destroying the screen must not drop its update: once the server lets it through, the new
		// password and mail are stored and no alert shows.
		left.pause().stop().destroy();
		holdServer(false);
		waitFor(() -> Util.checkPassword("sakura", PreferencesAccess.readStr(app, "pass")));
		assertEquals("hanako@example.org", PreferencesAccess.readStr(app, "mail"));
		assertNull(alert());
	}
}
