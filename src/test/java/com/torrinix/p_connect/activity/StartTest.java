package com.torrinix.p_connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void startScreenShowsVersionStoresRegistrationIdAndOpensLoginAndRegist() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = started(launch);
		assertTrue(main instanceof MainActivity);

		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0.0", versionName);
		assertEquals("version:" + versionName, text(main, R.id.version));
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
		PreferencesAccess.writeInt(app, "status", 1);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MyClinicActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
