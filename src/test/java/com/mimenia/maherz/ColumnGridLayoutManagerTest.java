/*
 * Checks how ColumnGridLayoutManager settles its span count once its list has a real width. The
 * helper lays a RecyclerView out 1600 pixels wide in a bare activity, fires a global layout, then
 * detaches and reattaches the list. It checks that the count does not drift on reattach. One test
 * runs under a tablet qualifier and one under the default device.
 */
package com.mimenia.maherz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	// Attached while the list's width is 0, then laid out 1600 pixels wide, then attached again.
	int spanCountWhenLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
		list.setLayoutManager(manager);
		activity.setContentView(list);
		// Before any layout the list is 0 wide, so the count is still the requested 4.
		assertEquals(4, manager.getSpanCount());
		list.layout(0, 0, 1600, 800);
		// Layout alone sets the size; dispatching the global layout lets any listener on the tree
		// react to the new 1600 pixel width.
		list.getViewTreeObserver().dispatchOnGlobalLayout();
		int count = manager.getSpanCount();
		// Swapping the list out and back in must keep the count it got from the layout.
		activity.setContentView(new View(activity));
		activity.setContentView(list);
		assertEquals(count, manager.getSpanCount());
		return count;
	}

	/**
	 * At mdpi one dp is one pixel, and 1600 / 5 is exactly 320.
	 */
	@Test @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
	public void onATabletTheColumnWidthClosestToTheScreensShareWins() {
		// A 320 pixel target: 4, 5 and 6 columns are 80, 0 and 54 off it.
		assertEquals(5, spanCountWhenLaidOut());
	}

	/**
	 * No qualifier is set here, so the default device config applies and 4 must survive the
	 * layout.
	 */
	@Test public void elsewhereTheRequestedCountStays() {
		assertEquals(4, spanCountWhenLaidOut());
	}
}
