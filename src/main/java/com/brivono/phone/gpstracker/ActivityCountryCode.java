/*
 * Lets the user pick a country dialing code from a searchable list and returns that code to the
 * caller. Codes and names come from two parallel string-array resources, held in lists whose
 * indexes stay aligned. The adapter keeps full copies and refills the shown lists on each
 * keystroke. Choosing a row returns its code with result code 1 and remembers its place in the
 * full list for the next opening.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityCountryCode extends Activity
{

	ListView isd_list;
	EditText et_search;
	String[] countryCodes, country_arrays;
	Typeface typeFace_message;
	String s;
	/**
	 * Static, so it outlives this activity instance and scrolls the next opening to the last
	 * chosen country.
	 */
	private static int pos = 0;
	CountryCodeList countryCodeListAdapter;
	/**
	 * The shown, filtered codes and names; both lists are always changed together, so index i in
	 * one matches index i in the other.
	 */
	ArrayList<String> countryCodeArrayList;
	ArrayList<String> country_arraysArrayList;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_country_code_list);
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");

		isd_list = (ListView) findViewById(R.id.isd_list);
		et_search = (EditText) findViewById(R.id.et_search);
		countryCodeArrayList = new ArrayList<String>();
		country_arraysArrayList = new ArrayList<String>();

		countryCodes = getResources().getStringArray(R.array.CountryCodes);
		country_arrays = getResources().getStringArray(R.array.country_arrays);

		// Pairs codes and names by index, so country_arrays needs at least as many entries as
		// countryCodes.
		for (int i = 0; i < countryCodes.length; i++)
		{
			countryCodeArrayList.add(countryCodes[i]);
			country_arraysArrayList.add(country_arrays[i]);

		}

		et_search.setTypeface(typeFace_message);
		addlist();

	}

	private void addlist()
	{

		countryCodeListAdapter = new CountryCodeList(getApplicationContext(), countryCodeArrayList, country_arraysArrayList);
		isd_list.setAdapter(countryCodeListAdapter);
		// pos indexes the full list, which matches the shown list here because no filter has been
		// applied yet.
		isd_list.setSelection(pos);
		et_search.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
				String text = et_search.getText().toString().toLowerCase(Locale.getDefault());

				countryCodeListAdapter.filter(text);

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

		});

		isd_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{

				// the row's place in the full list, which the list shows when it opens
				pos = countryCodeListAdapter.name_copy.indexOf(country_arraysArrayList.get(position));
				Intent result = new Intent();
				// position indexes the filtered lists, so the code read here belongs to the tapped
				// row.
				result.putExtra("code", countryCodeArrayList.get(position));
				// Result code 1 is used rather than RESULT_OK (-1), so the caller must check for 1
				// and then read the "code" extra.
				setResult(1, result);
				finish();
			}
		});

	}

	public class CountryCodeList extends BaseAdapter
	{
		LayoutInflater inflater = null;
		Context context;
		ArrayList<String> name_copy, code_copy;

		public CountryCodeList(Context context, ArrayList<String> codes, ArrayList<String> names)
		{
			this.context = context;
			// Separate copies are needed because filter clears the activity's lists and rebuilds
			// them from these.
			code_copy = new ArrayList<String>();
			name_copy = new ArrayList<String>();
			code_copy.addAll(codes);
			name_copy.addAll(names);
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{

			// Counts the filtered list, not the copies, so the list shrinks as the search narrows.
			return country_arraysArrayList.size();
		}

		public Object getItem(int position)
		{

			return position;
		}

		public long getItemId(int position)
		{

			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
				v = inflater.inflate(R.layout.activity_country_code_list_item, null);

			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			tv1.setText(countryCodeArrayList.get(position));

			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			tv2.setText(country_arraysArrayList.get(position));
			tv1.setTypeface(typeFace_message);
			tv2.setTypeface(typeFace_message);

			return v;

		}

		public void filter(String charText)
		{
			charText = charText.toLowerCase(Locale.getDefault());
			country_arraysArrayList.clear();
			countryCodeArrayList.clear();
			// Empty text restores every entry in its original order.
			if (charText.length() == 0)
			{
				country_arraysArrayList.addAll(name_copy);
				countryCodeArrayList.addAll(code_copy);
			}

			else
			{

				for (int i = 0; i < name_copy.size(); i++)
				{
					// Case-insensitive substring match on the name only; typing "AN" becomes "an"
					// and keeps any name containing it anywhere, together with the code at the
					// same index.
					if (name_copy.get(i).toLowerCase(Locale.getDefault()).contains(charText))
					{

						country_arraysArrayList.add(name_copy.get(i));
						countryCodeArrayList.add(code_copy.get(i));

					}
				}

			}

			notifyDataSetChanged();
		}
	}

}
