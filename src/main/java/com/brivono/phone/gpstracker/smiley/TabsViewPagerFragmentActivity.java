/*
 * Builds a paged smiley picker. onCreateView reads the smiley names and the page size from
 * resources, and the pager adapter creates one GridView a page, whose grid adapter covers one
 * slice of the name array. Taps and page changes reach the host activity only when it implements
 * Communicator; otherwise they are dropped. The page given to newInstance comes back through the
 * fragment arguments.
 */
package com.brivono.phone.gpstracker.smiley;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivono.phone.gpstracker.R;

/**
 * TabsViewPagerFragmentActivity is the smiley panel of ChatActivity (a
 * Fragment despite its name). It shows the smileys of R.array.smiley_names
 * in pages of R.integer.smileys_per_page, one GridView a page. A tap on a
 * smiley calls Communicator.respond(index of the smiley), a page change
 * Communicator.tabselect(page).
 */
public class TabsViewPagerFragmentActivity extends Fragment implements
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Argument key under which newInstance stores the starting page.
	 */
	private static final String ARG_PAGE = "page";

	String[] smileyNames;
	int smileysPerPage;
	ViewPager smileyPager;

	/**
	 * @param page the page of smileys to show first.
	 */
	public static TabsViewPagerFragmentActivity newInstance(int page) {
		TabsViewPagerFragmentActivity fragment = new TabsViewPagerFragmentActivity();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.smiley_panel, container,
				false);
		smileyNames = getResources().getStringArray(R.array.smiley_names);
		smileysPerPage = getResources().getInteger(R.integer.smileys_per_page);
		smileyPager = (ViewPager) rootView.findViewById(R.id.smileyPager);
		smileyPager.setAdapter(new SmileyPagerAdapter(inflater));
		smileyPager.addOnPageChangeListener(this);
		int page = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;
		// Page 0 is already the pager's default, and an out-of-range page is ignored rather than
		// clamped.
		if (page > 0 && page < getPageCount()) {
			smileyPager.setCurrentItem(page, false);
		}
		return rootView;
	}

	/**
	 * Ceiling division: 25 names at 10 a page gives (25 + 9) / 10 = 3 pages, the last holding 5.
	 */
	int getPageCount() {
		return (smileyNames.length + smileysPerPage - 1) / smileysPerPage;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//the item id is the smiley's index in R.array.smiley_names
		Activity activity = getActivity();
		// Because the id is global, position 3 on page 2 at 10 a page reports 23; the long is cast
		// to int.
		if (activity instanceof Communicator) {
			((Communicator) activity).respond((int) id);
		}
	}

	@Override
	public void onPageSelected(int position) {
		Activity activity = getActivity();
		// Reports each newly selected page so the host can keep track of it.
		if (activity instanceof Communicator) {
			((Communicator) activity).tabselect(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * One GridView of smileys a page.
	 */
	class SmileyPagerAdapter extends PagerAdapter {

		private final LayoutInflater inflater;

		SmileyPagerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return getPageCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh GridView with its own adapter. The view itself is returned as
			// the page key, which is why isViewFromObject compares by identity and destroyItem
			// removes the object directly.
			GridView smileyGrid = (GridView) inflater.inflate(
					R.layout.smiley_page, container, false);
			smileyGrid.setAdapter(new SmileyGridAdapter(container.getContext(),
					position));
			// Every page's grid shares this fragment as its click listener.
			smileyGrid.setOnItemClickListener(TabsViewPagerFragmentActivity.this);
			container.addView(smileyGrid);
			return smileyGrid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * The smileys of one page.
	 */
	class SmileyGridAdapter extends BaseAdapter {

		private final Context context;
		private final int firstSmiley;
		private final int count;

		SmileyGridAdapter(Context context, int page) {
			this.context = context;
			// For example, with 25 names at 10 a page, page 2 has firstSmiley 20 and count min(10,
			// 5) = 5.
			this.firstSmiley = page * smileysPerPage;
			this.count = Math.min(smileysPerPage, smileyNames.length
					- firstSmiley);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return smileyNames[firstSmiley + position];
		}

		@Override
		public long getItemId(int position) {
			// Ids index the whole name array, not the page; onItemClick depends on this.
			return firstSmiley + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the ImageView the grid passes back, inflating only when it is null.
			ImageView smiley = (ImageView) convertView;
			if (smiley == null) {
				smiley = (ImageView) LayoutInflater.from(context).inflate(
						R.layout.smiley_item, parent, false);
			}
			String name = smileyNames[firstSmiley + position];
			// The drawable is looked up by the smiley's name, as SmileyMainFragment resolves names
			// in messages.
			int resourceId = context.getResources().getIdentifier(name,
					"drawable", context.getPackageName());
			smiley.setImageResource(resourceId);
			// The name doubles as the accessibility description.
			smiley.setContentDescription(name);
			return smiley;
		}
	}
}
