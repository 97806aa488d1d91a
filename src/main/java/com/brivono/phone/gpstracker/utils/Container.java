/*
 * Static state and helpers shared across the app: server endpoint strings, lists of circle and
 * member data, the user's id and last coordinates. Every endpoint string is joined from the base
 * URL once, when the class loads, so changing the system property afterwards changes none of them.
 * The instance helpers format phone numbers through libphonenumber, download and decode an image
 * over HTTP, and cancel notifications. A static helper formats the current time for display.
 */
package com.brivono.phone.gpstracker.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class Container
{

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * These lists are static and mutable, so every caller reads and changes the same instance, and
     * entries last for the life of the process.
     */
    public static ArrayList<HashMap<String, String>> circleInfoforGalleryAdapter = new ArrayList<HashMap<String, String>>();
    public static  ArrayList<HashMap<String, String>> circlememberinfo = new ArrayList<HashMap<String, String>>();
    /**
     * Member pictures are held as raw encoded bytes rather than decoded bitmaps.
     */
    public static ArrayList<byte[]> memberpic=new ArrayList<byte[]>();
    public static ArrayList<byte[]> memberpicfrGalleryAdap=new ArrayList<byte[]>();
    public static ArrayList<Integer> policyId = new ArrayList<Integer>();
    public static String user_name;



	/**
	 * The base is read from the "gpstracker.server" system property, falling back to the built-in
	 * default. Every endpoint below is formed by plain concatenation, so the base must end with a
	 * slash: the base plus "Login" gives ".../PhoneLocator/Login".
	 */
	public static String SERVER_BASE_URL =   System.getProperty("gpstracker.server", "http://203.0.113.10:8080/PhoneLocator/");

    /**
     * This image location is fixed and does not follow the system property used for the base.
     */
    public static String URL_USER_IMAGE =     "http://203.0.113.10:8080/locator_userimages/";

    /**
     * URL is the same string as SERVER_BASE_URL, so endpoints built from either share one prefix.
     */
    public static String URL = SERVER_BASE_URL;
    public static String updateURL = SERVER_BASE_URL+"response";

    public static String CHAT_URL=SERVER_BASE_URL+"Chat";

    public static String URL_SEND_EMAIL = SERVER_BASE_URL + "sendEmail";
    public static String INVITAION_ACCEPTED_URL = URL + "AcceptInvitation";

    public static String CHANGE_PASSWORD_URL = URL+"ChangePassword";

    public static String DELETE_ACCOUNT_URL = URL+ "DeleteAccount";

    public static String HELP_URL =URL+"Help";
    public static String INVITE_FRIEND_URL = URL+"InviteFriend";
    public static String LEAVE_CIRCLE_URL = URL+"LeaveCircle";
    public static String LOCATION_UPDATED_URL = URL+"LocationUpdated";
    public static String LOGIN_URL = URL+"Login";
    public static String NEW_CIRCLE_URL = URL+"NewCircle";
    public static String NEW_MEMBER_URL = URL+"NewMember";
    public static String POLICY_CHANGE_URL = URL+"PolicyChange";
    public static String REFRESH_LOCATION_URL = URL+"RefreshLocation";
    public static String REMOVE_MEMBER_URL = URL+"RemoveMember";

    public static String SIGNUP_URL = URL+"SignUp";
    public static String UPDATE_PROFILE_URL = URL+"UpdateProfile";
    public static String VERIFY_URL = URL+"Verify";
    public static String UserId;
    /**
     * Both coordinates default to 0.0 until some caller assigns them.
     */
    public static double latitude;
    public static double longitude;



////////////////this method is used to convert phone no in international format///////////////////////
    public String getContactInInternationalFormat(String contactNo,boolean defaultRegionRequired,Context context)
    {
        // This stays null unless parsing succeeds and the number is valid. Callers therefore get
        // null both for unparsable input and for numbers that parse but are invalid.
        String contact_no=null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;  //phone no format will be international

            if(defaultRegionRequired==true) //if the user has not given his number in international format
            {
                // The region is the current network's country ISO code, upper-cased into the form
                // libphonenumber uses for region codes, so "in" becomes "IN". A local number is
                // then read as belonging to that network's country.
                String defaultRegion = telephonyManager.getNetworkCountryIso().toUpperCase();
                Log.d("d", "default region " + defaultRegion);
                Phonenumber.PhoneNumber phoneNumber=phoneUtil.parse(contactNo,defaultRegion);

                if (phoneUtil.isValidNumber(phoneNumber))
                {
                    Log.d("d", "contact no " + contactNo + "is valid ");
                    contact_no =phoneUtil.format(phoneNumber,format);
                }
                else
                {
                    Log.d("d", "contact no " + contactNo + "is not valid");
                }
            }
            else //if the contact is already given in international format
            {
                Log.d("d","default region not required ");
                // With an empty region, parse succeeds only when the number starts with a plus and
                // a country code. Otherwise it throws NumberParseException, which is caught below,
                // and null is returned.
                Phonenumber.PhoneNumber phoneNumber=phoneUtil.parse(contactNo,"");
                if(phoneUtil.isValidNumber(phoneNumber))
                {
                    Log.d("d", "phone no. " + contactNo + "is  valid ");
                    contact_no= phoneUtil.format(phoneNumber, format);
                }
                else
                {
                    Log.d("d", "phone no. " + contactNo + "is not valid ");
                }
            }

        }
        catch (NumberParseException e)
        {
            // Parse errors are only printed, and the method still returns normally.
            e.printStackTrace();
        }

        return contact_no;
    }

//////////////////////fetch image from server ///////////////////////////////////////////
    public Bitmap  getImageFromServer(String image_path)
	{
			URL u;
			Bitmap b = null;
			try {
				u = new URL(image_path);

				try {
					// Rebuilding through the multi-argument URI constructor quotes characters that
					// are illegal in a URL, so "my pic.png" in the path becomes "my%20pic.png". If
					// this fails, the unquoted URL is used instead.
					URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
					u = uri.toURL();
				} catch (URISyntaxException e)
				{
					e.printStackTrace();
				}

			// Any failure while connecting, reading or decoding leaves b null, because the
			// exceptions are caught and printed below. Callers receive null rather than an
			// exception.
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, which also ends
			// up as a null result.
			b = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			return b;
	}


	public void clearNotification(Context context)
	{
	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	// This cancels every notification this app has posted, not a single one.
	notificationManager.cancelAll();
	}



    public static String getSystemCurrentTime(){
        // The pattern uses a 12-hour clock with an AM/PM marker, so 14:07 prints as "02:07 PM".
        // The short month name comes from the default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
        String systemTime = dateFormatter.format(new Date());
        return systemTime;

    }

}
