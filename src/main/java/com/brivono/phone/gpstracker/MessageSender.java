/*
 * Posts chat payloads to Container.CHAT_URL off the main thread. The constructor creates one HTTP
 * client, one POST request and one parameter list, and every call to send reuses all three: the
 * list is cleared and refilled, the form body is replaced, and the request is executed. Neither
 * the server's answer nor any error reaches the caller.
 */
package com.brivono.phone.gpstracker;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MessageSender {
	AsyncTask<String, Void, String> sendTask;
	AtomicInteger ccsMsgId = new AtomicInteger();
	private static final String TAG = "d";
	HttpClient httpClient;
	HttpPost httpPost;
	HttpResponse httpResponse;
	List<NameValuePair> reqEntity;

	public MessageSender() {
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(Container.CHAT_URL);
		reqEntity = new ArrayList<NameValuePair>();

	}

	public void sendMessage(Bundle data, GoogleCloudMessaging gcm) {
	}

	/**
	 * Sends the form fields new_chat_message=yes and data=jsonData. The JSON string is passed as
	 * the task parameter and read back as params[0].
	 */
	public void send(final String jsonData) {
		sendTask = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				reqEntity.clear();
				reqEntity
						.add(new BasicNameValuePair("new_chat_message", "yes"));
				reqEntity.add(new BasicNameValuePair("data", params[0]));

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(reqEntity));
					// The response is consumed so the client's one connection is free for the next
					// message. Errors are only printed: the caller learns nothing about success.
					httpClient.execute(httpPost).getEntity().consumeContent();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Drops the reference to the finished task; a new one is created on the next send.
				sendTask = null;
			}

		};
		sendTask.execute(jsonData);
	}

}
