/*
 * Shows the device's phone contacts in a searchable list and lets the user pick one to invite. An
 * AsyncTask reads name and number rows, sorted by name, on a background thread and then builds the
 * adapter. The adapter keeps its own full copy of both lists and rewrites the activity's
 * person_name and person_no with only the rows that match the search text. Because those shared
 * lists stay index-aligned, a tapped row's position picks the number that is parsed and passed to
 * ActivityInvite. A footer under the list offers manual entry and a share-chooser invitation.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

public class ContactListActivity extends Activity implements OnClickListener {

	/**
	 * person_name and person_no are parallel: index i in both belongs to the same contact. Once
	 * the adapter exists they hold only the filtered rows, and getView and the item click both
	 * read them.
	 */
	ArrayList<String> person_name;  // ARRY LIST FOR STORE PERSON NAME
	ArrayList<String> person_no;    // ARRY LIST FOR STORE PERSON NO
	ListView contact_list;                   // LIST FOR SHOW CONTACT
	LinearLayout back;                       // LINEAR LAYOUT AS PER BACK BUTTON
	LinearLayout invitefriends;              // LINEAR LAYOUT FOR INVITE FRIENDS
	ContactList mSearchableAdapter;          // ADAPTER FOR GATHER ALL CLICKABLE OBJECT TO ADAPTER FOR SHOW RIGHT 
	TextView manual_contact;                 //TEXT VIEW FOR INSERT NUMBER MANUALLY
	EditText searchbox;                      // FOR SEARCH DATA
	SharedPreferences prefs;                 //PREFRANCE FOR STORE THE SPECIFIC KEY AND VALUE
	SharedPreferences.Editor edit;           // FOR EDIT THE SHARED PREFRENCE
	/**
	 * Both are set from the last tapped contact. NationalNum is the number without its country
	 * code.
	 */
	long NationalNum; 						 //FOR GEHTER NATIONAL NUMBER 
	int countryCode;						// FOR GET COUNTRY CODE
	Typeface typeFace_message;				//FOR CHANGE THE TYPEFACTE MESSAGE
	Typeface typeFace_heading;				 //FOR CHANGE THE TYPEFACTE HEADING
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_contacts);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inviteFriendView = inflater.inflate(R.layout.footer_layout,null);
		typeFace_message=Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading=Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");

		manual_contact = (TextView) inviteFriendView.findViewById(R.id.manual_contact);
		TextView inviteMorefriends=(TextView) inviteFriendView.findViewById(R.id.tvInviteMoreFriends);
		TextView tvTitle = (TextView)findViewById(R.id.tv_location_sharing);
		tvTitle.setTypeface(typeFace_heading);
		manual_contact.setOnClickListener(this);
		invitefriends =(LinearLayout)inviteFriendView.findViewById(R.id.invite_friends);
		invitefriends.setOnClickListener(this);
		contact_list=(ListView)findViewById(R.id.show_contact);
		// The footer is added here, before the adapter is set when loading ends. On older Android
		// versions, adding a footer after setAdapter throws.
		contact_list.addFooterView(inviteFriendView);
		person_name = new ArrayList<String>();
		person_no = new ArrayList<String>();	

		searchbox = (EditText)findViewById(R.id.searchBox);
		searchbox.setTypeface(typeFace_message);
		manual_contact.setTypeface(typeFace_message);
		inviteMorefriends.setTypeface(typeFace_message);

		searchbox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = searchbox.getText().toString()
						.toLowerCase(Locale.getDefault());
				// The whole field text is used, not just the changed part, so each keystroke
				// filters from the full list. Text typed before the contacts are loaded is applied
				// when they are.
				if (mSearchableAdapter != null)
					mSearchableAdapter.filter(text);


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		back=(LinearLayout)findViewById(R.id.top);
		back.setOnClickListener(this);
		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		edit = prefs.edit();

		// Until onPostExecute runs, mSearchableAdapter is null, so the list is empty and the
		// search box filters nothing.
		ContactAsync task = new ContactAsync();
		task.execute();
		
		
		

		contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

				// position indexes the filtered person_no, which lines up with the rows currently
				// shown.
				String phoneNumberStr = person_no.get(position);
				PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
				try {
					// "CH" is only the default region, used for numbers written without a leading
					// plus and country code. For example, "+41 79 123 45 67" and "079 123 45 67"
					// both give country code 41 and national number 791234567.
					Phonenumber.PhoneNumber NumberProto = instance.parse(phoneNumberStr, "CH");
					countryCode = NumberProto.getCountryCode();
					NationalNum = NumberProto.getNationalNumber();
					// Only the national digits are passed on; the country code stays in the field
					// and is not sent.
					String phno=Long.toString(NationalNum);								
					Intent i = new Intent(getApplicationContext(),ActivityInvite.class);
					i.putExtra("phno", phno);						
					startActivity(i);
					overridePendingTransition(0, 0);

				}
				catch (NumberParseException e) {

					// If the number cannot be parsed, the exception is printed and no screen is
					// opened.
					System.err.println("NumberParseException was thrown: " + e.toString());
				}

			}
		});
		

	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.top:
			
			finish();
			
			break;

		case R.id.manual_contact:

			Intent invite=new Intent(getApplicationContext(),ActivityInvite.class);
			startActivity(invite);
			overridePendingTransition(0, 0);

			break;

		case R.id.invite_friends:
			shareApp();

			break;

		}
	}
	/**
	 * Sends plain text through a chooser, so the user picks the sending app each time.
	 */
	private void shareApp() {

	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");
	    share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
	    share.putExtra(Intent.EXTRA_SUBJECT, "Install Family Locator App "+"\n");
	    share.putExtra(Intent.EXTRA_TEXT, "Download this amazing app for chat & track location to your friends "+"\n"+" https://play.google.com/store/apps/details?id=com.locator24.gpstracker");
	    
	    
	    startActivity(Intent.createChooser(share, "Share via..."));

	}
	private class ContactAsync extends AsyncTask<Void, Void, Void>{

		/**
		 * The dialog is shown before the query and dismissed only after the adapter is set.
		 */
		ProgressDialog pdLoading = new ProgressDialog(ContactListActivity.this);

		protected void onPreExecute() {
			super.onPreExecute();
			pdLoading.setMessage("\tLoading...");
			pdLoading.show();

		}

		@Override

		protected Void doInBackground(Void... params) {

			// The query returns one row per phone number, so a contact with two numbers appears
			// twice, each time with the same name.
			Cursor people = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

			// Fresh lists replace the ones made in onCreate. The adapter built in onPostExecute
			// copies whatever was loaded here.
			person_name = new ArrayList<String>();
			person_no = new ArrayList<String>();


			while (people.moveToNext()) {

				String number = people.getString(indexNumber);
				person_no.add(number);

				String Fullname = people.getString(indexName);	
				person_name.add(Fullname);
			}
			people.close();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The adapter snapshots the loaded lists as its master copy. filter then rewrites the
			// activity lists, which are what the list view shows.
			mSearchableAdapter=new ContactList(ContactListActivity.this,person_name,person_no);
			mSearchableAdapter.filter(searchbox.getText().toString());
			contact_list.setAdapter(mSearchableAdapter);
			pdLoading.dismiss();

		}	
	}
	/**
	 * Counts and draws rows from the outer activity's lists, not from its own copies. It uses its
	 * copies only as the source that filter reads from.
	 */
	public class ContactList extends BaseAdapter {

		Context context ;
		LayoutInflater inflater = null;
		ArrayList<String> name_arry;
		ArrayList<String> no_arry;
		/**
		 * The lists are copied so that filter can clear the outer lists without losing the full
		 * set of contacts.
		 */
		public ContactList(Context context,ArrayList<String> name, ArrayList<String> num) {

			this.context = context;
			name_arry = new ArrayList<String>();
			no_arry = new ArrayList<String>();
			name_arry.addAll(name);
			no_arry.addAll(num);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount()
		{

			// Returns the size of the filtered outer list, so the row count follows the last
			// filter call.
			return person_name.size();
		}

		@Override
		public Object getItem(int position) {


			// Returns the position itself instead of a contact object.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row view when one is given and inflates a new one only when none
			// is.
			if (v == null) {

				v = inflater.inflate(R.layout.contact_item, null);
			}

			TextView tv1 = (TextView) v.findViewById(R.id.person_name);
			tv1.setText(person_name.get(position));

			TextView tv2 = (TextView) v.findViewById(R.id.person_no);
			tv1.setTypeface(typeFace_message);

			tv2.setTypeface(typeFace_message);

			tv2.setText(person_no.get(position));

			return v;
		}
		/**
		 * Lowercases the query and each name with the default locale, then keeps names that
		 * contain the query anywhere. For example, "an" on Anna, Bob and Dan keeps Anna and Dan
		 * together with their numbers, in the same order. An empty query restores every row.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());

			person_name.clear();
			person_no.clear();

			if (charText.length() == 0) {
				person_name.addAll(name_arry);
				person_no.addAll(no_arry);

			} 
			else
			{            
				for (int i = 0; i < name_arry.size(); i++) {

					if (name_arry.get(i).toLowerCase(Locale.getDefault()).contains(charText))
					{

						person_name.add(name_arry.get(i)); 
						person_no.add( no_arry.get(i)); 
					}
				}
			}
			// Tells the list view that the outer lists changed so it redraws with the new count
			// and rows.
			notifyDataSetChanged();
		}
	}
}
