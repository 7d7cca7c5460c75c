/*
 * Shows an event pool as a pager of tabs, one EventPoolTabFragment per category, with a tab strip
 * and toolbar that fall back to a plain bar when there is only one page. onCreate reads the pool,
 * tag and category arguments into fields and seeds the shared tabs list. onCreateView restores any
 * saved tabs and selection and builds an adapter that reads that same list. setTabs later swaps
 * the list in place and refreshes the pager. The adapter, the page listener and
 * onSaveInstanceState all read tabs directly, so any change to the list must be followed by
 * notifyDataSetChanged on the adapter.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventCateg2;

public class EventPoolFragment extends ValriVikFragment {
	public static final String ARG_POOL_ID_KEY = "ARG_POOL_ID_KEY";
	public static final String ARG_TAG_IDS_KEY = "ARG_TAG_IDS_KEY";
	public static final String ARG_CATEG_ID_KEY = "ARG_CATEG_ID_KEY";
	public static final String ARG_USER_TICKET_KEY = "ARG_USER_TICKET_KEY";

	private static final String SELECTEDTAB_SAVESTATE_KEY = "SELECTEDTAB_SAVESTATE_KEY";
	private static final String TABS_SAVESTATE_KEY = "TABS_SAVESTATE_KEY";

	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * Stays "-1" when no pool id argument is given; the value is passed unchanged to every tab
	 * page and into the ShowTab label.
	 */
	private String poolId = "-1";
	/**
	 * May stay null; the same list is handed to every page, so all tabs start with the same tag
	 * filter.
	 */
	private ArrayList<String> initialTagIds = null;

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		createOrGetWorker (this, EventPoolWorker.class);
		EventsStorage storage = GlobalContext.createOrGetStorage ((ValriVikActivity) getActivity (), EventsStorage.class);

		// A single null entry is the placeholder page: the adapter gives it a null category id and
		// a null title, so one untitled page shows until real categories arrive.
		tabs.clear ();
		tabs.add (null);

		Bundle args = getArguments ();
		if (args != null) {
			poolId = args.getString (ARG_POOL_ID_KEY, "-1");
			initialTagIds = args.getStringArrayList (ARG_TAG_IDS_KEY);

			String initCategId = args.getString (ARG_CATEG_ID_KEY);
			String userTicket = args.getString (ARG_USER_TICKET_KEY);
			if (initCategId != null) {
				// A category id argument replaces the placeholder with one real tab; the builder
				// requires a non-null value, so a fixed label is supplied, and it shows as the
				// title until setTabs replaces the list.
				tabs.clear ();
				tabs.add (new EventCateg2.Builder ()
						.id (initCategId)
						.value ("initial tab")
						.build ());
			}

			if (userTicket != null && savedInstanceState == null) {
				//! careful to trigger this only ONCE! because Android restores fragment arguments when re-creating activity,
				//! we need to make sure not to add the same ticket over and over again...

				// track it
				trackEvent ("UserTicketInURL", userTicket);

				// and remember this ticket
				safeCallOnParent (GlobalContext.class, globCtx -> {
					Set<String> tickets = globCtx.getEventTickets ();
					// Adds into a new HashSet whether or not one existed, so the set returned by
					// getEventTickets is not changed in place and setEventTickets receives a fresh
					// instance.
					if (tickets == null) tickets = new HashSet<> ();
					else tickets = new HashSet<> (tickets);

					tickets.add (userTicket);
					globCtx.setEventTickets (tickets);
				});
			}
		}

		// Built once here but attached only between onResume and onPause.
		onPageChange = new ViewPager.SimpleOnPageChangeListener () {
			@Override public void onPageSelected (int position) {
				super.onPageSelected (position);

				// Guards against a position beyond the current list after the tabs were replaced,
				// and against the null placeholder tab.
				if (tabs != null && tabs.size () > position && tabs.get (position) != null) {
					// For pool "7" and a tab with id "c1" and value "Music", the tracked label is
					// "7-c1-Music".
					trackEvent ("ShowTab", poolId + "-" + tabs.get (position).id + "-" + tabs.get (position).value);
				}
			}
		};
	}

	private MaterialToolbar toolbar;

	@Override
	public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate (R.layout.events_2_main, container, false);

		toolbar = v.findViewById (R.id.events_2_toolbar);
		safeCallOnParent (ValriVikActivity.class, act -> {
			act.setSupportActionBar (toolbar);
			act.getSupportActionBar ().setTitle ("");
			act.setupBackButton (toolbar);
		});

		viewPager = v.findViewById (R.id.events_2_pool_pager);
		tabLayout = v.findViewById (R.id.events_2_pool_tabs);

		// -1 means keep whatever item the pager opens on; configureTabLayout skips setCurrentItem
		// for it.
		int startTab = -1;
		if (savedInstanceState != null) {
			// getInt yields 0 if the key is absent.
			startTab = savedInstanceState.getInt (SELECTEDTAB_SAVESTATE_KEY);

			ArrayList<EventCateg2> savedTabs = CastUtils.getParcelableArrayList (savedInstanceState, TABS_SAVESTATE_KEY, EventCateg2.class);
			if (savedTabs != null) {
				// Saved tabs override what onCreate built from the arguments, so a list installed
				// through setTabs survives re-creation.
				tabs.clear ();
				tabs.addAll (savedTabs);
			}
		}

		PagerAdapter pagerAdapter = new FragmentStatePagerAdapter (getChildFragmentManager (), 0) {

			@Override public Fragment getItem (int position) {
				Fragment frg = new EventPoolTabFragment ();

				Bundle bundle = new Bundle ();
				// Each call makes a new page fragment; for the null placeholder the category id
				// argument is null.
				EventCateg2 categ = tabs.get (position);
				String categId = categ == null ? null : categ.id;
				bundle.putString (ARG_CATEG_ID_KEY, categId);
				bundle.putStringArrayList (ARG_TAG_IDS_KEY, initialTagIds);
				bundle.putString (ARG_POOL_ID_KEY, poolId);
				frg.setArguments (bundle);

				return frg;
			}

			@Override public int getCount () {
				return tabs.size ();
			}

			@Override public CharSequence getPageTitle (int position) {
				EventCateg2 categ = tabs.get (position);
				return categ == null ? null : categ.value;
			}

			// this is a stupid way to deal with modifications to the underlying data structure `tabs`
			@Override public int getItemPosition (@NonNull Object object) {
				// Returning POSITION_NONE for every page makes notifyDataSetChanged drop and
				// recreate all pages, so they always match the replaced tabs list, at the cost of
				// rebuilding unchanged ones.
				return POSITION_NONE;
			}
		};
		viewPager.setAdapter (pagerAdapter);

		tabLayout.setupWithViewPager (viewPager);
		// Hides the tab strip when there is a single page and selects the restored index, if any.
		configureTabLayout (pagerAdapter, startTab);

		return v;
	}

	@Override public void onSaveInstanceState (@NonNull Bundle outState) {
		super.onSaveInstanceState (outState);
		// The index and the list are stored together, because the index is only meaningful against
		// the list it was taken from.
		outState.putInt (SELECTEDTAB_SAVESTATE_KEY, viewPager.getCurrentItem ());
		outState.putParcelableArrayList (TABS_SAVESTATE_KEY, tabs);
	}

	/**
	 * Shared by the adapter, the page listener, setTabs and state saving; it may hold null for the
	 * placeholder page.
	 */
	private final ArrayList<EventCateg2> tabs = new ArrayList<> ();

	private ViewPager.OnPageChangeListener onPageChange;

	@Override public void onResume () {
		super.onResume ();
		// Paired with the removal in onPause, so repeated resumes do not stack listeners and
		// ShowTab is tracked only while resumed.
		viewPager.addOnPageChangeListener (onPageChange);
	}

	@Override public void onPause () {
		super.onPause ();
		viewPager.removeOnPageChangeListener (onPageChange);
	}

	/**
	 * Replaces the tabs and keeps the user on the same category where possible; it returns false
	 * without touching the pager when categs is null or equal to the current list. A given
	 * activeTab wins over the current selection. Example: tabs [A,B] with item 1 showing,
	 * activeTab null, categs [C,B,D]: activeTab becomes B's id, the loop finds it at index 1 and
	 * the pager stays on 1; if B were gone the index stays -1 and the pager keeps its own item.
	 */
	public synchronized boolean setTabs (List<EventCateg2> categs, String activeTab) {
		if (categs == null || tabs.equals (categs)) return false;

		{ // memorize which tab to get back to
			// Read before tabs is cleared, since afterwards the pager index would point into the
			// new list.
			EventCateg2 selectedTab = tabs.get (viewPager.getCurrentItem ());
			if (activeTab == null) {
				if (selectedTab != null) activeTab = selectedTab.id;
			}
		}

		tabs.clear ();
		tabs.addAll (categs);

		int selectedTabIndex = -1;
		if (activeTab != null) {
			// Null entries are skipped; if several tabs share the id, the last one wins because
			// the loop does not stop early.
			for (int i = 0; i < tabs.size (); i++) {
				if (tabs.get (i) == null) continue;
				if (activeTab.equals (tabs.get (i).id)) {
					selectedTabIndex = i;
				}
			}
		}

		PagerAdapter pagerAdapter = viewPager.getAdapter ();
		pagerAdapter.notifyDataSetChanged ();

		configureTabLayout (pagerAdapter, selectedTabIndex);

		return true;
	}

	private void configureTabLayout (PagerAdapter pagerAdapter, int startTab) {
		// The cast requires the toolbar's layout params to be AppBarLayout.LayoutParams, so the
		// toolbar must sit directly in an AppBarLayout, or a ClassCastException follows.
		AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams ();

		// Fewer than two pages covers both the single placeholder and the single initial tab that
		// onCreate can create.
		if (pagerAdapter.getCount () < 2) {
			tabLayout.setVisibility (View.GONE);
			layoutParams.setScrollFlags (AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL); // disable flicking toolbar flagment out of view
		} else {
			tabLayout.setVisibility (View.VISIBLE);
			// With tabs shown, the toolbar scrolls out with the content and comes back on any
			// reverse scroll.
			layoutParams.setScrollFlags (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}

		if (startTab != -1) viewPager.setCurrentItem (startTab, false);
	}

	@Nullable @Override
	protected String provideScreenName () {
		return "/events/pool";
	}
}
