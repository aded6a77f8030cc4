package com.melderio.tg0731.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Stand-in for a rule of the real TabHost that Robolectric's ShadowTabHost leaves out: choosing
 * the tab already shown changes nothing and tells no listener (the real one shows tab 0 as the
 * first tab is added, before any listener is set). Without it, TgTabActivity's setTabTo(0) looks
 * like a tab switch and wipes the launch data (category, site, reserve) of the first tab.
 * Registered in src/test/resources/robolectric.properties.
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
