package com.melderio.tg0731.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melderio.tg0731.host.AppHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DealJobsTest extends AppTest {

	@Test
	public void todaysDealsShowTheCategoryAndPage() {
		MainActivity main = tap(home(), R.id.btn_food, MainActivity.class);
		ListView lv = (ListView) main.findViewById(R.id.pull_down_view);
		assertTrue(AppHost.waitFor(() -> lv.getAdapter().getCount() > 1, 10000));
		AppHost.idle(500);
		System.out.println("ROWS " + names(lv) + " fenlei=" + AppHost.visibleTexts(main));
		scrollToEnd(lv);
		assertTrue(AppHost.waitFor(() -> names(lv).size() > 10, 10000));
		System.out.println("ROWS2 " + names(lv));
	}

	static List<String> names(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HashMap)
				out.add(((HashMap<?, ?>) o).get("name").toString());
		}
		return out;
	}

	/** The user scrolls the list to its last row and lets go. */
	static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getAdapter().getCount() - 1);
		AppHost.idle(100);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
