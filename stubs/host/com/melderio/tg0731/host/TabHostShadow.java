package com.melderio.tg0731.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Stand-in for the Android host's TabHost rule that Robolectric's ShadowTabHost leaves out:
 * setting the tab already shown (tab 0 once a tab is added) changes nothing and tells no
 * OnTabChangeListener. Registered in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		}
	}
}
