package com.selveto.gdbmonitor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A five-page "Add a Device" wizard with Previous, Next and Finish in the action bar.
 */
public class ScreenSlideActivity extends AppCompatActivity {
	/**
	 * Pages are indexed 0 to 4. On index 4, Next becomes Finish.
	 */
	private static final int NUM_PAGES = 5;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				// Whenever a new page is selected, be sure to invalidate the ActionBar options menu,
				// because the available options have changed when switching between first and last pages.
				invalidateOptionsMenu();
			}
		});
        setTitle("Add a Device");
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_screen_slide, menu);

		MenuItem prevMenuItem = menu.findItem(R.id.action_previous);
		// Previous is disabled on page 0, so the menu never asks for page -1.
		prevMenuItem.setEnabled(mPager.getCurrentItem() > 0);

		// Add either a "next" or "finish" button to the action bar, depending on which page
		// is currently selected.
		MenuItem nextItem = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
				(mPager.getCurrentItem() == mPagerAdapter.getCount() - 1)
						? R.string.action_finish
						: R.string.action_next);
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
				return true;
			case R.id.action_close:
				finish();
				return true;
			case R.id.action_previous:
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				return true;
			case R.id.action_next:
				// On the last page the same item closes the wizard instead of advancing.
				if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
					finish();
				} else {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Advances one page for callers outside the menu. Unlike action_next, it never finishes on the
	 * last page.
	 */
	public void moveToNextSlide() {
		mPager.setCurrentItem(mPager.getCurrentItem()+1);
	}

	/**
	 * A pager adapter that represents the setup pages in sequence; page 3 is the
	 * SSID programming page, the others are ScreenSlidePageFragment objects.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Index 3 is the only page not built by ScreenSlidePageFragment. Keep it in step with
			// NUM_PAGES and the page texts.
			if (position == 3) {
				return ProgramSSIDFragment.create();
			} else {
				return ScreenSlidePageFragment.create(position);
			}
		}

		@Override
        public int getCount() {
            return NUM_PAGES;
        }
	}
}
