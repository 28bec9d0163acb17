/*
 * Robolectric tests of the three grouped list adapters. Each adapter inserts a separator row
 * before every run of equal keys and keeps the input order, so the count is items plus runs.
 * Separators are disabled rows. The clinic and point sections come out sorted while pointing back
 * into the unsorted rows.
 */
package com.torrinix.p_connect.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrinix.p_connect.R;
import com.torrinix.p_connect.data.ClinicData;
import com.torrinix.p_connect.data.PointData;
import com.torrinix.p_connect.data.ScheduleData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Separators and section positions of the grouped lists. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void clinicsGetASeparatorPerKanaRunAndSortedSections() {
		List<ClinicData> clinics = new ArrayList<>();
		// The kana runs カ, カ, ア keep that order: two runs give two separators, so 3 clinics make 5
		// rows.
		for (String[] c : new String[][] {{"カ", "かえで"}, {"カ", "きく"}, {"ア", "あおば"}}) {
			ClinicData clinic = new ClinicData();
			clinic.setNameIdxKana(c[0]);
			clinic.setName(c[1]);
			clinics.add(clinic);
		}
		ClinicAdapter adapter = new ClinicAdapter(context, R.layout.listview_item, clinics);

		assertEquals(5, adapter.getCount());
		String[] rows = new String[5];
		for (int i = 0; i < 5; i++) {
			rows[i] = adapter.getItem(i).getName();
			// A row is disabled exactly when it is a separator; the row name labels a failure.
			assertEquals(rows[i], adapter.getItem(i).isSepFlg(), !adapter.isEnabled(i));
		}
		assertArrayEquals(new String[] {"カ", "かえで", "きく", "ア", "あおば"}, rows);
		// Sections are sorted, ア before カ, though the ア run comes last, so section 0 points to row
		// 3 and section 1 to row 0.
		assertArrayEquals(new String[] {"ア", "カ"}, adapter.getSections());
		assertEquals(3, adapter.getPositionForSection(0));
		assertEquals(0, adapter.getPositionForSection(1));
	}

	@Test
	public void pointsGetASeparatorPerDay() {
		List<PointData> points = new ArrayList<>();
		// 11/12 then 10/05 twice gives rows: separator, point, separator, point, point.
		for (String day : new String[] {"2026/11/12", "2026/10/05", "2026/10/05"}) {
			PointData point = new PointData();
			point.setPointDay(day);
			points.add(point);
		}
		PointAdapter adapter = new PointAdapter(context, R.layout.pointlist_item, points);

		assertEquals(5, adapter.getCount());
		assertTrue(adapter.getItem(0).isSepFlg());
		assertTrue(adapter.getItem(2).isSepFlg());
		assertFalse(adapter.getItem(3).isSepFlg());
		assertFalse(adapter.getItem(4).isSepFlg());
		assertEquals("2026/10/05", adapter.getItem(2).getPointDay());
		// Sorted days put 10/05 first, and its separator is row 2.
		assertArrayEquals(new String[] {"2026/10/05", "2026/11/12"}, adapter.getSections());
		assertEquals(2, adapter.getPositionForSection(0));
	}

	@Test
	public void reservationsGetAHeaderPerDateAndTime() {
		List<ScheduleData> reserves = new ArrayList<>();
		// Headers split on date plus time: two at 11:00 then one at 15:00 give header, two items,
		// header, item.
		for (String[] r : new String[][] {{"2030/01/15", "11:00"}, {"2030/01/15", "11:00"}, {"2030/01/15", "15:00"}}) {
			ScheduleData reserve = new ScheduleData();
			reserve.setReserveDate(r[0]);
			reserve.setReserveTime(r[1]);
			reserves.add(reserve);
		}
		ScheduleAdapter adapter = new ScheduleAdapter(context, R.layout.schedulelist_item, reserves);

		assertEquals(5, adapter.getCount());
		assertTrue(adapter.getItem(0).isSepFlg());
		assertFalse(adapter.getItem(2).isSepFlg());
		assertTrue(adapter.getItem(3).isSepFlg());
		assertEquals("15:00", adapter.getItem(3).getReserveTime());
		// Section 1 is the 15:00 header at row 3.
		assertEquals(3, adapter.getPositionForSection(1));
	}
}
