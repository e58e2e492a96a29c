/*
 * Builds one equal-width button per TABS entry and starts on tab 0. A tap swaps the matching
 * fragment into R.id.realtabcontent. TABS and TITLES are parallel arrays indexed by tab number. A
 * static reference to the live page lets other screens switch tabs or set the title. The options
 * menu opens screens by item id, except About, which is matched by title text.
 */
package com.alnorex.ezmeetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beldanix.wizardpager.wizard.ui.SipConnectionTestActivity;

/**
 * The main page: a row of tabs over a content area that shows one fragment screen at a time,
 * with the settings, About and connection-test screens in its options menu.
 */
public class PageActivity extends FragmentActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this instance.
	 */
	private static PageActivity pageActivity = null;

	/** Tab index 2 is the account list; AVerCallLogList switches to it by number. */
	private static final Class<?>[] TABS = { AVerKeypadActivity.class, AVerCallLogList.class,
			AVerAccountList.class, CallLogActivity.class, AboutActivity.class };
	/**
	 * Must match TABS in length and order: entry i labels the button that opens TABS[i].
	 */
	private static final int[] TITLES = { R.string.aver_tab_dial, R.string.aver_tab_calllog,
			R.string.aver_tab_account, R.string.tab_calllogs, R.string.tab_about };

	private LinearLayout tabs;
	/**
	 * -1 means no tab is shown yet, so the first setCurrentTab(0) is not skipped by the same-tab
	 * check.
	 */
	private int currentTab = -1;

	public static PageActivity getPageActivity() {
		return pageActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageActivity = this;
		setContentView(R.layout.aver_page_layout);
		tabs = (LinearLayout) findViewById(R.id.tabsLayout);
		for (int i = 0; i < TABS.length; i++) {
			final int index = i;
			Button tab = new Button(this);
			tab.setText(TITLES[i]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly among the five buttons.
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		setCurrentTab(0);
	}

	@Override
	protected void onDestroy() {
		if (pageActivity == this) {
			pageActivity = null;
		}
		super.onDestroy();
	}

	public void setCurrentTab(int index) {
		// Tapping the tab already shown keeps its fragment instead of building a new one.
		if (index == currentTab) {
			return;
		}
		currentTab = index;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// The child index equals the tab index because the buttons were added in TABS order.
			tabs.getChildAt(i).setSelected(i == index);
		}
		// Each switch builds a fresh fragment from its class name and replaces whatever filled the
		// content area.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, Fragment.instantiate(this, TABS[index].getName()))
				.commit();
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setAccountTitle(String account) {
		setTitle(account);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mainactivity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, AVerConfigurationActivity.class));
		} else if (item.getItemId() == R.id.menu_wizard) {
			startActivity(new Intent(this, SipConnectionTestActivity.class));
		} else if (getString(R.string.aver_title_about).equals(item.getTitle())) {
			startActivity(new Intent(this, AVerAboutActivity.class));
		} else {
			// Any other item is passed to the framework, and its result is returned.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
