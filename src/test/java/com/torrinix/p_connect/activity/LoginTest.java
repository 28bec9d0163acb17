/*
 * Checks the login and registration screens: what a successful login stores and sends, the alert
 * for each kind of failure, that a login left with Back does not block the next one, and the
 * registration mail. login fills in mail and password, taps the login button and waits for the
 * wait dialog to close.
 */
package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.PreferencesAccess;
import com.torrinix.p_connect.common.Util;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	private static void login(Activity screen, String mail, String pwd) throws Exception {
		((TextView) screen.findViewById(R.id.editTextMail)).setText(mail);
		((TextView) screen.findViewById(R.id.editTextPwd)).setText(pwd);
		screen.findViewById(R.id.titleBtnLogin).performClick();
		waitForServer();
	}

	@Test
	public void loginStoresTheUserSendsTheRegistrationIdAndOpensMyClinics() throws Exception {
		Activity main = start(MainActivity.class);
		// The registration id is stored only after the looper has run for a while; waiting for it
		// makes sure the login has a non-empty id to send.
		waitFor(() -> !"".equals(PreferencesAccess.readStr(app, "regid")));
		main.findViewById(R.id.titleBtnLogin).performClick();
		Activity login = next(main);

		login(login, "hanako@example.com", "hana1234");

		assertEquals(1, PreferencesAccess.readInt(app, "userid"));
		assertEquals(1, PreferencesAccess.readInt(app, "status"));
		assertEquals("hanako@example.com", PreferencesAccess.readStr(app, "mail"));
		String pass = PreferencesAccess.readStr(app, "pass");
		// The stored password must be a hash, not the typed text, yet still verify with
		// checkPassword.
		assertFalse(pass.contains("hana1234"));
		assertTrue(Util.checkPassword("hana1234", pass));
		String regid = PreferencesAccess.readStr(app, "regid");
		// The server's log must show the stored id among the login parameters.
		assertTrue(serverLog().contains("\"regid\":\"" + regid + "\""));
		assertEquals(MyClinicActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginShowsWhyItFailed() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// A wrong password gives err_login, an empty one err_empty, and an unreachable server
		// err_connect without marking the user logged in.
		login(login, "hanako@example.com", "wrong");
		assertEquals(login.getString(R.string.err_login), alert());

		login(login, "hanako@example.com", "");
		assertEquals(login.getString(R.string.err_empty), alert());

		stopServer();
		login(login, "hanako@example.com", "hana1234");
		assertEquals(login.getString(R.string.err_connect), alert());
		assertEquals(0, PreferencesAccess.readInt(app, "status"));
	}

	@Test
	public void aLoginLeftWithBackDoesNotSkipTheNextOne() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// Held so the wrong login is still waiting when Back closes the wait dialog; its late
		// answer must still show err_login, and the next, correct login must then go through and
		// finish the screen.
		holdServer(true);
		((TextView) login.findViewById(R.id.editTextMail)).setText("hanako@example.com");
		((TextView) login.findViewById(R.id.editTextPwd)).setText("wrong");
		login.findViewById(R.id.titleBtnLogin).performClick();
		backDuringCall();
		holdServer(false);
		waitFor(() -> login.getString(R.string.err_login).equals(alert()));

		login(login, "hanako@example.com", "hana1234");
		assertTrue(login.isFinishing());
	}

	@Test
	public void registSendsTheRegistrationMailAndCloses() throws Exception {
		RegistActivity regist = start(RegistActivity.class);
		// Tapping register opens a mail to the address in profield_mail, with the subject and body
		// from resources, and closes the screen.
		regist.findViewById(R.id.registBtn).performClick();

		Intent mail = shadowOf(regist).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + regist.getString(R.string.profield_mail), mail.getDataString());
		assertEquals(regist.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(regist.getString(R.string.mail_comment), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(regist.isFinishing());
	}
}
