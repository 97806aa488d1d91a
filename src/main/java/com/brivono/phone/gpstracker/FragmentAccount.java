/*
 * Runs the account settings screen, where four rows open a change-password dialog, a
 * delete-account dialog, a location-interval dialog, or the edit-account screen. The fragment is
 * the listener for every row, dialog button and checkbox, so one onClick switch on view ids drives
 * the whole screen. Each dialog is rebuilt on every open, and its widgets are kept in fields that
 * the click and check handlers read later. Password changes and account deletion are posted to the
 * same server URL on background tasks, each marked by its own request flag. A successful delete
 * wipes preferences and the local database, stops the tracking service and returns to the
 * launcher.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.services.GPSTrackerService;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the fragment implements both listener interfaces, every setOnClickListener(this) and
 * setOnCheckedChangeListener(this) in the dialog builders sends events back to onClick and
 * onCheckedChanged here.
 */
public class FragmentAccount extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener 
{

	/**
	 * These are assigned only in showLocationUpdateDialog, so onClick's radio and interval-OK
	 * cases rely on that dialog having been built first.
	 */
	RadioButton rbFifteen, rbThirty, rbOneHr, rbTwoHr, rbFiveHr,rbTwelve;
	TextView btnOk,btnCancel,edit_account_ok,edit_account_cancel,dialogBtnOk,dialogBtncancel;
	RelativeLayout changePassword, deleteAccount,locationUpdates,editAccount;
	/**
	 * Each builder method replaces its dialog field with a fresh instance, and the OK and Cancel
	 * cases dismiss whichever instance was built last.
	 */
	Dialog dialogChangePassword, dialogDeleteAccount,dialogLocationUpdate;
	Container container;
	EditText currentPassword, newPassword, re_enterpass;
	EditText first_name,last_name,email_id;
	CheckBox showPassword;
	/**
	 * newpass is written by passdataValid on the UI thread and read later by
	 * UpdatePassword.doInBackground. mobile_no is filled in by DeleteAsync from the local
	 * database.
	 */
	String newpass,fName,lName,emailId,mobile_no;
	SharedPreferences sharedPref;
	ConnectionDetector cd;
	String emailPattern;
	DatabaseHandler db;
	Typeface typeFace_message,typeFace_heading;
	String Mobile_number;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_account,container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here rather than in onCreateView, because getView() returns the
		// inflated layout only after onCreateView has returned it.
		changePassword =(RelativeLayout) getView().findViewById(R.id.change_password);
		deleteAccount =(RelativeLayout) getView().findViewById(R.id.delete_account);
		locationUpdates=(RelativeLayout)getView().findViewById(R.id.location_update);
		editAccount=(RelativeLayout)getView().findViewById(R.id.edit_account);
		changePassword.setOnClickListener(this);
		deleteAccount.setOnClickListener(this);
		locationUpdates.setOnClickListener(this);
		editAccount.setOnClickListener(this);
		TextView tvChangePassword=(TextView) getView().findViewById(R.id.tv_change_pass);
		TextView tvLocationUpdate=(TextView) getView().findViewById(R.id.tv_location_update);
		TextView tvEditAccount=(TextView) getView().findViewById(R.id.tv_edit_account);
		TextView tvDeleteAccount=(TextView) getView().findViewById(R.id.tv_delete_account);
		// Both typefaces are loaded once and reused by all three dialog builders.
		typeFace_message=Typeface.createFromAsset(getActivity().getAssets(), "FTLTLT.TTF");
		typeFace_heading=Typeface.createFromAsset(getActivity().getAssets(), "tt0628m_.ttf");
		tvChangePassword.setTypeface(typeFace_message);
		tvLocationUpdate.setTypeface(typeFace_message);
		tvEditAccount.setTypeface(typeFace_message);
		tvDeleteAccount.setTypeface(typeFace_message);
		// passdataValid reads "pass" and showLocationUpdateDialog reads "time_interval" through
		// this handle, while the writes to those keys go through the SharedPreference helper.
		sharedPref=getActivity().getSharedPreferences("my_pref", getActivity().MODE_PRIVATE);
		db=new DatabaseHandler(getActivity());
		container=new Container();
		cd=new ConnectionDetector(getActivity());
		emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
		Mobile_number=sharedPref.getString("mobile", null);

	}

	public void onClick(View v)
	{
		// Row clicks and dialog-button clicks share this switch, since all of them register this
		// fragment as their listener.
		switch (v.getId()) 
		{
		case R.id.btnOk:
			// changepass only validates and starts the request, and the dialog closes right after
			// whether or not validation passed.
			changepass();
			dialogChangePassword.dismiss();

			break;

		case R.id.btnCancel:
			dialogChangePassword.dismiss();
			break;

		case R.id.btnOk_delete_account:

			deleteclick();
			dialogDeleteAccount.dismiss();
			break;

		case R.id.btnCancel_delete_account:
			dialogDeleteAccount.dismiss();
			break;

		case R.id.fifteen_min:
			// Each radio button has its own click listener and is not handled as a group, so
			// clearing all six and then checking the clicked one keeps exactly one selected.
			clearAllRadioButton();
			rbFifteen.setChecked(true);
			break;

		case R.id.thirty_min:
			clearAllRadioButton();
			rbThirty.setChecked(true);
			break;

		case R.id.one_hour:
			clearAllRadioButton();
			rbOneHr.setChecked(true);
			break;

		case R.id.two_hour:
			clearAllRadioButton();
			rbTwoHr.setChecked(true);
			break;

		case R.id.five_hour:
			clearAllRadioButton();
			rbFiveHr.setChecked(true);
			break;

		case R.id.twelve_hour:
			clearAllRadioButton();
			rbTwelve.setChecked(true);
			break;

		case R.id.btnOk_locationupdate:
			// The chosen button is saved as a code, from fifteen minutes = "1" up to twelve hours
			// = "6"; picking two hours, for example, saves "4". If no button is checked, nothing
			// is saved, but the service is still started.
			if (rbFifteen.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","1");
			}
			else if(rbThirty.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","2");
			}
			else if(rbOneHr.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","3");
			}
			else if(rbTwoHr.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","4");
			}
			else if(rbFiveHr.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","5");
			}
			else if(rbTwelve.isChecked())
			{
				SharedPreference.saveString(getActivity(),"time_interval","6");
			}
			// The tracking service is started on every OK, whether or not the interval changed.
			Intent startTracking=new Intent(getActivity(), GPSTrackerService.class);
			getActivity().startService(startTracking);
			dialogLocationUpdate.dismiss();
			break;

		case R.id.btnCancel_locationupdate:
			dialogLocationUpdate.dismiss();
			break;

		case R.id.change_password:
			// The builder has to run before show(), because it is the builder that creates the
			// dialog instance being shown.
			changePassDialog();
			dialogChangePassword.show();
			break;

		case R.id.delete_account:
			deletedialog();
			dialogDeleteAccount.show();
			break;

		case R.id.location_update:
			showLocationUpdateDialog();
			dialogLocationUpdate.show();
			break;

		case R.id.edit_account:
			// The transition animation is turned off and the host activity is finished, so Back
			// from the edit screen does not come back to this one.
			Intent editAccount=new Intent(getActivity(),ActivityEditAccount.class);
			startActivity(editAccount);
			getActivity().overridePendingTransition(0, 0);
			getActivity().finish();
			break;

		default:	
			break;
		}
	}

	public void changePassDialog()
	{
		// Builds the dialog, wires its buttons and checkbox to this fragment and applies the
		// fonts, but does not show it; the caller in onClick does that.
		dialogChangePassword = new Dialog(getActivity());
		dialogChangePassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogChangePassword.setContentView(R.layout.dialog_change_password);
		dialogChangePassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView tvTitle=(TextView)dialogChangePassword.findViewById(R.id.tv_change_pass);
		showPassword=(CheckBox)dialogChangePassword.findViewById(R.id.show_text);
		currentPassword = (EditText) dialogChangePassword.findViewById(R.id.current_password);
		newPassword = (EditText) dialogChangePassword.findViewById(R.id.new_password);
		re_enterpass = (EditText) dialogChangePassword.findViewById(R.id.reenter_pass);
		btnOk = (TextView) dialogChangePassword.findViewById(R.id.btnOk);
		btnCancel = (TextView) dialogChangePassword.findViewById(R.id.btnCancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		showPassword.setOnCheckedChangeListener(this);
		// The re-enter field has no id case in onClick, so clicking it falls to the default branch
		// and does nothing.
		re_enterpass.setOnClickListener(this);

		tvTitle.setTypeface(typeFace_heading);
		currentPassword.setTypeface(typeFace_message);
		newPassword.setTypeface(typeFace_message);
		re_enterpass.setTypeface(typeFace_message);
		btnOk.setTypeface(typeFace_message);
		btnCancel.setTypeface(typeFace_message);
		showPassword.setTypeface(typeFace_message);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// The checkbox's own state is read, which here is the same as isChecked. Unchecked masks
		// all three fields with PasswordTransformationMethod, and checked shows them as plain
		// text.
		if (!showPassword.isChecked()) 
		{
			currentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			re_enterpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} 
		else 
		{
			currentPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			newPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			re_enterpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}

	//******************Method to change password****************************************//

	private void changepass() 
	{
		// The connectivity check runs before validation, so an offline user gets only the toast
		// and the fields keep their contents.
		if(!cd.isConnectingToInternet())
		{
			Toast.makeText(getActivity(), "Not connected to Internet", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (passdataValid())
			{
				new UpdatePassword().execute();
			}
		}
	}

//*********************Method to validate data*************************************************//

	private boolean passdataValid()
	{
		// The checks run in order: the current password must match the stored value, then the new
		// password must be 6 to 15 characters after trimming and differ from the current one, then
		// the confirmation must match. Every failure shows a toast and clears the fields it
		// rejects. If "pass" is absent, both comparisons against null are false, so the user sees
		// "Your password is wrong".
		boolean validate=true;
		String oldpass=sharedPref.getString("pass", null);
		String currentPass=currentPassword.getText().toString().trim();
		// "pass" keeps the password's hash; one kept before that is the password itself
		if (SharedPreference.hash(currentPass).equals(oldpass) || currentPass.equals(oldpass))
		{
			// This is kept in a field because UpdatePassword sends it and hashes it after the
			// dialog is gone.
			newpass=newPassword.getText().toString().trim();
			String confirmpass=re_enterpass.getText().toString().trim();
			// Lengths are counted after trim, so "  secret1  " becomes "secret1", 7 characters,
			// and passes, while "abc12", 5 characters, fails.
			if (newpass==null || newpass.length()==0 || newpass.length()<6 || newpass.length()>15 || newpass.equals(currentPass))
			{
				validate=false;
				Toast.makeText(getActivity(), "Enter a valid password", Toast.LENGTH_SHORT).show();
				newPassword.setText(null);
				re_enterpass.setText(null);
			}
			else if(!newpass.equals(confirmpass))
			{
				validate=false;
				Toast.makeText(getActivity(), "New Password and Confirm Password does not match", Toast.LENGTH_SHORT).show();
				newPassword.setText(null);
				re_enterpass.setText(null);
			}
		}
		else 
		{
			validate=false;
			Toast.makeText(getActivity(), "Your password is wrong", Toast.LENGTH_SHORT).show();
			currentPassword.setText(null);
			newPassword.setText(null);
			re_enterpass.setText(null);
		}
		return validate;
	}

	//**********************Method to show Delete Account dialog*************************************//

	public void deletedialog() 
	{
		// Builds the delete confirmation; its OK button leads to deleteclick through onClick, and
		// its Cancel button only dismisses it.
		dialogDeleteAccount = new Dialog(getActivity());
		dialogDeleteAccount.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogDeleteAccount.setContentView(R.layout.dialog_delete_account);
		dialogDeleteAccount.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView deleteDialogTitle=(TextView)dialogDeleteAccount.findViewById(R.id.tv_delete_account);
		TextView deleteDialogMessage=(TextView)dialogDeleteAccount.findViewById(R.id.tv_delete_message);
		TextView deleteDialogOk = (TextView) dialogDeleteAccount.findViewById(R.id.btnOk_delete_account);
		TextView deleteDialogCancel = (TextView) dialogDeleteAccount.findViewById(R.id.btnCancel_delete_account);
		deleteDialogTitle.setTypeface(typeFace_heading);
		deleteDialogOk.setTypeface(typeFace_message);
		deleteDialogCancel.setTypeface(typeFace_message);
		deleteDialogOk.setOnClickListener(this);
		deleteDialogCancel.setOnClickListener(this);
		deleteDialogTitle.setTypeface(typeFace_heading);
		deleteDialogOk.setTypeface(typeFace_message);
		deleteDialogOk.setTypeface(typeFace_message);
		deleteDialogCancel.setTypeface(typeFace_message);
		deleteDialogMessage.setTypeface(typeFace_message);
	}


	//***********************Method to delete account*****************************************//

	private void deleteclick() 
	{
		// Deletion checks connectivity only; apart from the dialog itself, the user is not asked
		// to confirm anything more before the request is sent.
		if(!cd.isConnectingToInternet())
		{
			Toast.makeText(getActivity(), "Not connected to Internet", Toast.LENGTH_SHORT).show();
		}
		else
		{
			new  DeleteAsync().execute();
		}
	}

	/**
	 * Runs three circle queries for Container.UserId and collects each row's circle_id into one of
	 * three arrays. The result looks like
	 * {"only_member_admin":[{"circle_id":"12"}],"admin_more_than_one_member":[],"as_a_member":[...]}.
	 * A query with no rows leaves its array empty. The method opens and closes the database
	 * itself, and it is called from DeleteAsync's background thread.
	 */
	public String getJsonData()
	{
		db.open();
		Cursor c=db.getonlyAdminCircleId(Container.UserId);
		int count=c.getCount();
		JSONObject json_object1=new JSONObject();
		JSONArray json_array1=new JSONArray();
		JSONArray json_array2=new JSONArray();
		JSONArray json_array3=new JSONArray();
		if (c!= null && count > 0 && c.moveToFirst()) 
		{
			do
			{
				int circle_id=c.getInt(c.getColumnIndex("circle_id"));
				try 
				{
					JSONObject json_object2=new JSONObject();
					// The id is turned into a string by concatenation, so 12 is sent as "12" and
					// not as a JSON number.
					json_object2.put("circle_id", ""+circle_id);
					json_array1.put(json_object2);
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			while (c.moveToNext());
		}
		c.close();
		// This second query repeats the same cursor walk and fills the
		// "admin_more_than_one_member" array.
		Cursor c1=db.getAdminandMemberCircleId(Container.UserId);
		int count1=c1.getCount();
		if (c1!= null && count1 > 0 && c1.moveToFirst()) 
		{
			do 
			{
				int circle_id=c1.getInt(c1.getColumnIndex("circle_id"));
				try
				{
					JSONObject json_object2=new JSONObject();
					json_object2.put("circle_id", ""+circle_id);
					json_array2.put(json_object2);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			while (c1.moveToNext());
		}
		c1.close();
		// The third query fills the "as_a_member" array.
		Cursor c2=db.getMemberCircleId(Container.UserId);
		int count2=c2.getCount();
		if (c2!= null && count2 > 0 && c2.moveToFirst()) 
		{
			do {
				int circle_id=c2.getInt(c2.getColumnIndex("circle_id"));
				try {
					JSONObject json_object2=new JSONObject();
					json_object2.put("circle_id", ""+circle_id);
					json_array3.put(json_object2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			while (c2.moveToNext());
		}
		c2.close();
		db.close();

		try {
			json_object1.put("only_member_admin", json_array1);
			json_object1.put("admin_more_than_one_member", json_array2);
			json_object1.put("as_a_member", json_array3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Concatenation calls JSONObject.toString(), which yields compact JSON text for the form
		// field.
		return ""+json_object1;

	}

	//***************Method to show location update interval dialog****************//

	public void showLocationUpdateDialog()
	{
		// Builds the interval dialog, wires the six radio buttons and two buttons to onClick, and
		// pre-checks the saved choice.
		dialogLocationUpdate=new Dialog(getActivity());
		dialogLocationUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLocationUpdate.setContentView(R.layout.dialog_location_update);
		dialogLocationUpdate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		rbFifteen=(RadioButton) dialogLocationUpdate.findViewById(R.id.fifteen_min);
		rbThirty=(RadioButton) dialogLocationUpdate.findViewById(R.id.thirty_min);
		rbOneHr=(RadioButton) dialogLocationUpdate.findViewById(R.id.one_hour);
		rbTwoHr=(RadioButton) dialogLocationUpdate.findViewById(R.id.two_hour);
		rbFiveHr=(RadioButton) dialogLocationUpdate.findViewById(R.id.five_hour);
		rbTwelve=(RadioButton) dialogLocationUpdate.findViewById(R.id.twelve_hour);
		dialogBtnOk=(TextView) dialogLocationUpdate.findViewById(R.id.btnOk_locationupdate);
		dialogBtncancel=(TextView) dialogLocationUpdate.findViewById(R.id.btnCancel_locationupdate);
		TextView tvTitle=(TextView) dialogLocationUpdate.findViewById(R.id.tv_location_update);
		TextView tvMessage=(TextView) dialogLocationUpdate.findViewById(R.id.tv_msg);
		TextView tvFifteen=(TextView) dialogLocationUpdate.findViewById(R.id.tv_fifteen);
		TextView tvThirty=(TextView) dialogLocationUpdate.findViewById(R.id.tv_thirty);
		TextView tvOneHr=(TextView) dialogLocationUpdate.findViewById(R.id.tv_one_hour);
		TextView tvTwoHr=(TextView) dialogLocationUpdate.findViewById(R.id.tv_two_hour);
		TextView tvFiveHr=(TextView) dialogLocationUpdate.findViewById(R.id.tv_five_hour);
		TextView tvTwelveHr=(TextView) dialogLocationUpdate.findViewById(R.id.tv_twelve_hour);
		rbFifteen.setOnClickListener(this);
		rbThirty.setOnClickListener(this);
		rbOneHr.setOnClickListener(this);
		rbTwoHr.setOnClickListener(this);
		rbFiveHr.setOnClickListener(this);
		rbTwelve.setOnClickListener(this);
		dialogBtnOk.setOnClickListener(this);
		dialogBtncancel.setOnClickListener(this);
		tvTitle.setTypeface(typeFace_heading);
		tvMessage.setTypeface(typeFace_message);
		tvFifteen.setTypeface(typeFace_message);
		tvThirty.setTypeface(typeFace_message);
		tvOneHr.setTypeface(typeFace_message);
		tvTwoHr.setTypeface(typeFace_message);
		tvFiveHr.setTypeface(typeFace_message);
		tvTwelveHr.setTypeface(typeFace_message);
		dialogBtnOk.setTypeface(typeFace_message);
		dialogBtncancel.setTypeface(typeFace_message);

		// A missing value defaults to fifteen minutes. An unknown code such as "7" matches no
		// branch and leaves every button unchecked.
		String locationUpdateTime=sharedPref.getString("time_interval", null);
		if(locationUpdateTime==null)
		{
			rbFifteen.setChecked(true);
		}
		else if (locationUpdateTime.equals("1")) 
		{
			rbFifteen.setChecked(true);
		}
		else if (locationUpdateTime.equals("2")) 
		{
			rbThirty.setChecked(true);
		}
		else if (locationUpdateTime.equals("3")) 
		{
			rbOneHr.setChecked(true);
		}
		else if (locationUpdateTime.equals("4")) 
		{
			rbTwoHr.setChecked(true);
		}
		else if (locationUpdateTime.equals("5")) 
		{
			rbFiveHr.setChecked(true);
		}
		else if (locationUpdateTime.equals("6")) 
		{
			rbTwelve.setChecked(true);
		}

	}

	/**
	 * Unchecks all six buttons so that onClick can then check the single one that was clicked.
	 */
	public void clearAllRadioButton()
	{
		rbFifteen.setChecked(false);
		rbThirty.setChecked(false);
		rbOneHr.setChecked(false);
		rbTwoHr.setChecked(false);
		rbFiveHr.setChecked(false);
		rbTwelve.setChecked(false);
	}

	//*********************Async Task of Update Password*************************************//

	public class UpdatePassword extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * changed stays false unless the server answers "success", and onPostExecute uses it to
		 * decide whether to show the retry toast.
		 */
		HttpResponse httpResponse;
		String responce;
		boolean changed;
		/**
		 * The progress dialog is created when the task is constructed in changepass, which runs on
		 * the UI thread.
		 */
		ProgressDialog pd= new ProgressDialog(getActivity());
		HttpClient httpClient;
		HttpPost httpPost;
		List<NameValuePair> queryParam;

		public UpdatePassword()
		{
			pd.setMessage("Updating..........");
			httpClient = new DefaultHttpClient();
			// Password change and account deletion post to the same updateURL. The server tells
			// them apart by the "requestForChangePassword" or "requestForDeletingAccount" flag.
			httpPost = new HttpPost(container.updateURL);
			queryParam = new ArrayList<NameValuePair>();		}

		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			// The new password is sent as entered, while only its hash is kept locally after
			// success.
			queryParam.add(new BasicNameValuePair("requestForChangePassword", "yes"));
			queryParam.add(new BasicNameValuePair("userID", container.UserId));
			queryParam.add(new BasicNameValuePair("newPassword", newpass));

			StringBuilder stringBuilder = new StringBuilder();

			try 
			{
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				// The connect timeout is 30 × 1000 = 30000 ms. A new client is built with these
				// params, replacing the one from the constructor, so that the timeout applies.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data;
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before JSON parsing.
				while ((data = br.readLine()) != null) 
				{
					stringBuilder.append(data);
				}
				br.close();
				String responce = stringBuilder.toString();
				JSONObject jobj = new JSONObject(responce);                       
				String res = jobj.getString("response");

				if (res.equals("success")) 
				{
					// The hash is stored so that the next passdataValid check matches through its
					// hash comparison. Any other reply, or any caught exception, leaves changed
					// false.
					SharedPreference.saveString(getActivity(), "pass", SharedPreference.hash(newpass));
					changed = true;
				} 
			} 
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			pd.dismiss();
			// The progress dialog's context is used for the toast.
			if (!changed)
				Toast.makeText(pd.getContext(), "Please Try Again", Toast.LENGTH_SHORT).show();
		};
	}
	//*********************Async Task of Delete Account********************************//

	public class DeleteAsync extends AsyncTask<Void, Void, Void> 
	{
		HttpResponse httpResponse;
		String responce;
		boolean deleted;
		HttpClient httpClient;
		HttpPost httpPost;
		List<NameValuePair> queryParam;
		ProgressDialog pd;

		/**
		 * Replaces the fragment's db field with a new handler, which is the handler doInBackground
		 * then opens and closes.
		 */
		public DeleteAsync()
		{
			db=new DatabaseHandler(getActivity());
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(container.updateURL);
			queryParam = new ArrayList<NameValuePair>();		
			pd=new ProgressDialog(getActivity());}

		protected void onPreExecute() 
		{
			// The progress dialog is shown before background work starts and is dismissed in
			// onPostExecute.
			super.onPreExecute();
			pd.setTitle("Loading...");
			pd.show();
		}

		@SuppressLint("InlinedApi")
		protected Void doInBackground(Void... params) 
		{
			
			// getJsonData closes the database when it finishes, so it is opened again here for the
			// mobile number and member lookups.
			String deletedata=getJsonData();
		
			db.open();		
			mobile_no=db.getMobileNo(container.UserId);
			JSONArray uarry = new JSONArray();
			int[] user_id=db.getMemberUserId(Integer.parseInt(container.UserId));
			try 
			{
				// Member ids go in as JSON numbers, giving for example
				// [{"user_id":5},{"user_id":9}], unlike the string circle ids from getJsonData.
				for (int i = 0; i <user_id.length; i++)
				{
					JSONObject uobj=new JSONObject();
					uobj.put("user_id",user_id[i]);
					uarry.put(uobj);
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			db.close();

			// Five form fields are sent: the delete flag, the user id, the circle JSON, the member
			// id array and the contact number.
			queryParam.add(new BasicNameValuePair("requestForDeletingAccount", "yes"));
			queryParam.add(new BasicNameValuePair("userID",container.UserId));
			queryParam.add(new BasicNameValuePair("deletingAccountData", deletedata));
			queryParam.add(new BasicNameValuePair("others_members_id", uarry.toString()));
			queryParam.add(new BasicNameValuePair("contact_no", mobile_no));

			StringBuilder stringBuilder = new StringBuilder();

			try 
			{
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data;
				while ((data = br.readLine()) != null) 
				{
					stringBuilder.append(data);
				}
				br.close();
				String responce = stringBuilder.toString();
				// If the body is not valid JSON, res stays null, and the NullPointerException from
				// res.equals is caught below, so deleted stays false and the retry toast appears.
				String res = null;
				JSONObject jobj;
				try 
				{
					jobj = new JSONObject(responce);
					res = jobj.getString("response");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				// On success the teardown runs in order: the flag is set, preferences are cleared,
				// the tracking service is stopped, all local records are deleted, notifications
				// are cleared, and the launcher replaces this activity without an animation.
				if (res.equals("success"))
				{					
					deleted = true;
					sharedPref.edit().clear().commit();
					Intent service_stop=new Intent(getActivity(), GPSTrackerService.class);
					getActivity().stopService(service_stop);
					db.open();
					db.deleteAllRecord();
					db.close();
					container.clearNotification(getActivity());
					Intent backtohome = new Intent(getActivity(),ActivityLauncher.class);
					startActivity(backtohome);
					getActivity().overridePendingTransition(0, 0);
					getActivity().finish();
				}
			} 
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * pd was shown in onPreExecute and is dismissed here whatever the outcome. The toast uses
		 * the progress dialog's context.
		 */
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			pd.dismiss();
			if (!deleted)
				Toast.makeText(pd.getContext(), "Please Try Again", Toast.LENGTH_SHORT).show();
		};
	}
}
