/*
 * Runs a started background service that collects update notifications from two sources: a timer
 * that polls the updates endpoint, and MQTT payloads relayed as in-app local broadcasts. Both
 * sources pass into handleUpdatesResponse on a worker thread. For each push not seen before, it
 * stores the message, refreshes the matching cached data held by EventApplication (programs,
 * options, polls, chats, user info or news), and then hands the message to
 * MqttService.sendNotifications. Push ids are shared across threads in a synchronized static set.
 * A per-batch set of done request keys keeps each shared fetch to one per batch.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.DbHelper;

@SuppressLint("UseValueOf")
public class NotificationsService extends Service {
	/**
	 * Read from the "login_token" preference and given to both API clients. It is empty when no
	 * token is stored.
	 */
	private String mLoginToken;
	/**
	 * Sent as the device_token query parameter of every polled updates request.
	 */
	private String mDeviceToken;

	private Timer mTimer;

	private ApiHttpClient mApiClient;
	private ApiService mApiService;

	/**
	 * The first run comes 30 s after onCreate, and later runs come every 3 min (180000 ms).
	 */
	private final int START_DELAY = 30000;
	private final int CHECK_PERIOD = 180000;
	private final int UPDATES_PERIOD = 20 * 60 * 1000;
	private int updatesPeriod = START_DELAY;
	/**
	 * Runs on the Timer's own thread, so the HTTP call and all the handling after it happen off
	 * the main thread.
	 */
	private TimerTask updateTask = new TimerTask() {

		@Override
		public void run() {
			handleUpdatesResponse(mApiClient.getRequest("updates?device_token=" + mDeviceToken));
		}
	};

	/**
	 * Static, so it outlives one service instance within the process. Both the timer thread and
	 * the executor thread add to it. When the same push arrives by polling and by MQTT, only the
	 * first add returns true. Items without a push_id read as 0, so only the first of them is
	 * handled.
	 */
	static Set<Long> processedPushes = Collections.synchronizedSet(new HashSet<Long>());

	/**
	 * Constant names must match the alert_type strings exactly, because getAlertType uses valueOf.
	 * help_available, chat_available and unrecognized hit performRequest's default case and get no
	 * notification.
	 */
	public static enum AlertType {
		report_changed,
		question_available,
		content_available,
		chat_new,
		chat_added,
		chat_message,
		options,
		poll_available,
		poll_disabled,
		announce,
		help_available,
		chat_available,
		news_available,
		vote_allowed, report_question, unrecognized
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(ArgumentNames.TAG, "Service creating");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mLoginToken = sharedPref.getString("login_token", "");
		mDeviceToken = sharedPref.getString("PREF_UNIQUE_ID", "");
		mTimer = new Timer("EventNotificationTimer");
		// The delay gives the fields assigned below time to be set before updateTask first reads
		// mApiClient.
		mTimer.schedule(updateTask, START_DELAY, CHECK_PERIOD);
		mApiClient = new ApiHttpClient(mLoginToken);
		mApiService = new ApiService(getApplicationContext(), mLoginToken);

		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addCategory("ru.telrenor.mea.mqtt.medlab2018");
		broadcastFilter.addAction("ru.telrenor.mea.mqtt.message.medlab2018");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String content = intent.getStringExtra("data");
				handleStringFromMqtt(content);
			}
		};

		// Registered with the app's local broadcasts, so it only accepts broadcasts from inside the
		// app, on every Android version.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, broadcastFilter);

		// onReceive runs on the main thread, so MQTT payloads are handed to this one worker
		// thread. It handles them one at a time, in arrival order, and keeps the blocking HTTP
		// calls off the UI.
		mExecutor = Executors.newSingleThreadExecutor();
		MqttService.actionStart(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(ArgumentNames.TAG, "Service destroying");
		// A cancelled Timer cannot be scheduled again, so onCreate builds a new one.
		mTimer.cancel();
		mTimer = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	ExecutorService mExecutor;

	/**
	 * Wraps the raw MQTT text as a status-200 response, so it follows the same path as a polled
	 * update. It must use the same shape: a top-level "data" array of items.
	 */
	void handleStringFromMqtt(String content) {
		Log.d("SBE/FromMqtt", "Content:" + content);
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				handleUpdatesResponse(new ApiHttpClient.ApiResponse(200, content));
			}
		});
	}

	/**
	 * Each item carries "push_id", "mode" and "title", plus a "data" object with "alert_type",
	 * "id" and an optional "object". Example: the alert types [chat_message, chat_new] leave
	 * isOnlyMessage true, so programs are not refreshed. [chat_message, announce], or an empty
	 * array, trigger requestMyPrograms.
	 */
	void handleUpdatesResponse(ApiHttpClient.ApiResponse response) {
		boolean isOnlyMessage = true;
		JSONArray data = response.data.optJSONArray("data");
		if (response.isSuccess) {
			if (data.length() > 0) {
				for (int i = 0; i < data.length(); i++) {
					String alertType = data.optJSONObject(i).optJSONObject("data").optString("alert_type");
					isOnlyMessage = isOnlyMessage && alertType.startsWith("chat_");
				}
			}

			// programs are refreshed unless the update only concerns chats
			if (!isOnlyMessage || data.length() == 0) {
				requestMyPrograms();
			}
			if (response.isSuccess && data.length() > 0) {
				// Every item is stored, duplicates included, before the dedup check further down.
				DbHelper.storeNotificationsAsMessages(getApplicationContext(), data);
				// Holds keys such as "options", "polls", "userinfo" and "chat/<id>". It lives for
				// this batch only.
				HashSet<String> performedRequests = new HashSet<String>();
				for (int i = 0; i < data.length(); i++) {
					Bundle params = new Bundle();
					JSONObject payload = data.optJSONObject(i).optJSONObject("data");
					// A missing payload iterates an empty object, so no keys are copied.
					for (Iterator iterator = (payload == null ? new JSONObject() : payload).keys(); iterator.hasNext(); ) {
						String key = iterator.next().toString();
						params.putString(key, payload.optString(key));
					}
					String mode = data.optJSONObject(i).optString("mode");
					// Written after the payload keys, so it overwrites any payload key of the same
					// name.
					params.putString("mode", mode);
					String title = data.optJSONObject(i).optString("title");
					params.putString("maintitle", title);
					long push_id = data.optJSONObject(i).optLong("push_id");
					if (processedPushes.add(push_id)) {
						params.putLong("push_id", push_id);
						JSONObject alertData = data.optJSONObject(i).optJSONObject("data");
						if (alertData != null) {
							// Overwrites the string "id" copied from the payload with a long.
							// requestChats later converts it through its string form.
							params.putLong("id", alertData.optLong("id"));
						} else {
							params.putLong("id", 0L);
						}

						// The same id keys the params in MessageHolder and is passed on to the
						// notification.
						int messageId = generateMessageId();
						AlertType alertType = getAlertType(params);
						MessageHolder.getInstance().offerMessage(messageId, params);
						JSONObject object = alertData == null ? null : alertData.optJSONObject("object");
						Log.d("SBE/Notifications", "AlertType:" + alertType+ ":" + AlertType.chat_message.equals(alertType)+":"+object);
						// A chat_message that carries its chat object tries to update the local
						// chat without a fetch. If that chat is unknown locally, it falls through
						// to requestChats.
						if (alertType.equals(AlertType.chat_message) && object!=null) {
							if (handleSingleChatMessage(messageId, mode, params, object)) {
								continue;
							}
						}

						performRequest(alertType, messageId, mode, params, performedRequests);
					}
				}
			}
		}
	}

	void sendNotifications(final int messageId, final String mode, final Bundle extras) {
		MqttService.sendNotifications(this, messageId, mode, extras);
	}

	/**
	 * A missing alert_type makes valueOf throw NullPointerException, and an unknown name makes it
	 * throw IllegalArgumentException. Both yield unrecognized. Example: "poll_available" maps to
	 * poll_available, and "foo" to unrecognized.
	 */
	public static AlertType getAlertType(Bundle extras) {
		AlertType alertType = AlertType.unrecognized;

		try {
			alertType = AlertType.valueOf(extras.getString("alert_type"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return alertType;
	}

	/**
	 * Example batch of options then vote_allowed: the first fetches options and notifies. The
	 * second only notifies, since the data was just refreshed. A repeated announce re-stores the
	 * current announces and then notifies.
	 */
	private void performRequest(AlertType alertType, int messageId, String mode, Bundle params, HashSet<String> doneRequests) {
		switch (alertType) {
			case report_changed:
			case report_question:
				sendNotifications(messageId, mode, params);
				break;
			case question_available:
			case content_available:
			case options:
			case poll_disabled:
			case vote_allowed:
				if (!doneRequests.contains("options")) {
					requestOptions(messageId, mode, params);
					doneRequests.add("options");
				} else {
					sendNotifications(messageId, mode, params);
				}
				break;
			case poll_available:
				if (!doneRequests.contains("polls")) {
					requestPolls(messageId, mode, params);
					doneRequests.add("polls");
				} else {
					sendNotifications(messageId, mode, params);
				}
				break;
			case chat_new:
			case chat_added:
			case chat_message:
				requestChats(messageId, mode, params, doneRequests);
				break;
			case announce:
				if (!doneRequests.contains("userinfo")) {
					requestUserInfo(messageId, mode, params);
					doneRequests.add("userinfo");
				} else {
					DbHelper.storeMessages(getApplicationContext(), EventApplication.getInstance().getUserInfo().announces);
					sendNotifications(messageId, mode, params);
				}
				break;
			case news_available:
				handleNews(messageId, mode, params);
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the cached programs and rebuilds the viewable lists. A failure is logged and
	 * otherwise ignored.
	 */
	private void requestMyPrograms() {
		try {
			ApiHttpClient.ApiResponse apiResponse = mApiClient.getRequest("programs");
			if (apiResponse.isSuccess) {
				ConferenceInfo conferenceInfo = EventApplication.getInstance().getEventInfo();
				conferenceInfo.setPrograms(apiResponse.data.optJSONArray("data"));
				mApiService.createViewableLists(conferenceInfo);
			}
		} catch (Exception ex) {
			Log.e("SBE/NotificationServier", ex.getMessage(), ex);
		}
	}

	/**
	 * The "info" extra is parsed into a News item and appended. The notification is sent even if
	 * parsing fails.
	 */
	private void handleNews(final int messageId, final String mode, final Bundle extras) {
		try {
			ConferenceInfo event = EventApplication.getInstance().getEventInfo();
			News newArticle = new News(extras.getString("info"));
			event.news.add(newArticle);
		} catch (Exception ex) {
			Log.e("SBE/handleNewPush", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
	}

	/**
	 * Options are replaced only when "data" is an object. The notification is sent whatever the
	 * outcome.
	 */
	private void requestOptions(int messageId, String mode, final Bundle extras) {
		try {
			ApiHttpClient.ApiResponse apiResponse = mApiClient.getRequest("options");
			if (apiResponse.isSuccess) {
				if (apiResponse.data.optJSONObject("data") instanceof JSONObject) {
					EventApplication.getInstance().getEventInfo().setOptions(apiResponse.data.optJSONObject("data"));
				}
			}
		} catch (Exception ex) {
			Log.e("SBE/handleNewPush/requestOptions", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
	}

	/**
	 * Fetches options and then polls. It does not add "options" to the done set, so a later
	 * options-group alert in the same batch fetches options again.
	 */
	private void requestPolls(int messageId, String mode, final Bundle extras) {
		try {
			ApiHttpClient.ApiResponse apiResponse = mApiClient.getRequest("options");
			if (apiResponse.isSuccess) {
				if (apiResponse.data.optJSONObject("data") instanceof JSONObject) {
					EventApplication.getInstance().getEventInfo().setOptions(apiResponse.data.optJSONObject("data"));
				}
			}
			apiResponse = mApiClient.getRequest("polls");
			if (apiResponse.isSuccess) {
				EventApplication.getInstance().getEventInfo().setPolls(apiResponse.data.optJSONArray("data"));
			}
		} catch (Exception ex) {
			Log.e("SBE/handleNewPush/requestPolls", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
	}

	/**
	 * A missing id maps to 0. An unknown chat gets a placeholder added to the user's chats before
	 * the fetch, so it stays listed even if the fetch fails. Each chat id is fetched at most once
	 * per batch, but readChat runs for every message.
	 */
	private void requestChats(int messageId, String mode, final Bundle extras, HashSet<String> doneRequests) {

		try {
			Object oid = extras.get("id");
			int id = (oid == null) ? 0 : Integer.valueOf("" + oid);
			ChatInfo chat = EventApplication.getInstance().getUserInfo().findChatById(id);
			if (chat == null) {
				chat = new ChatInfo();
				chat.id = id;
				EventApplication.getInstance().getUserInfo().chats.add(chat);
			}
			if(!doneRequests.contains("chat/" + id)) {
				ApiHttpClient.ApiResponse apiResponse = mApiClient.getRequest("chats/" + id);
				if (apiResponse.isSuccess) {
					if (apiResponse.data.opt("data") instanceof JSONObject) {
						chat.setData(apiResponse.data.optJSONObject("data"));
						chat.is_deleted = false;
					}
				}
				doneRequests.add("chat/" + id);
			}
			DbHelper.readChat(getApplicationContext(), chat);
		} catch (Exception ex) {
			Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
	}

	/**
	 * Returns false only when the chat is not known locally, which sends the caller on to
	 * requestChats. After an exception it still notifies and returns true.
	 */
	private boolean handleSingleChatMessage(int messageId, String mode, final Bundle extras, JSONObject chatInfo) {

		try {
			Object oid = extras.get("id");
			int id = (oid == null) ? 0 : Integer.valueOf("" + oid);
			ChatInfo chat = EventApplication.getInstance().getUserInfo().findChatById(id);
			if (chat == null) {
				return false;
			}
			chat.setData(chatInfo, true);
			chat.is_deleted = false;
			DbHelper.readChat(getApplicationContext(), chat);
		} catch (Exception ex) {
			Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
		return true;
	}

	/**
	 * Marks the server's read message ids as read locally and signals new messages. Announces are
	 * stored even when the request fails.
	 */
	private void requestUserInfo(int messageId, String mode, final Bundle extras) {
		try {

			ApiHttpClient.ApiResponse apiResponse = mApiClient.getRequest("userinfo");
			if (apiResponse.isSuccess) {
				JSONObject userInfoJson = apiResponse.data.optJSONObject("data");
				EventApplication.getInstance().getUserInfo().updateFromJson(userInfoJson);
				DbHelper.markOldRead(EventApplication.getInstance(), EventApplication.getInstance().getUserInfo().me.read_message_ids);
				EventApplication.getInstance().getEventInfo().notifyNewMessages();
			}
			DbHelper.storeMessages(getApplicationContext(), EventApplication.getInstance().getUserInfo().announces);
		} catch (Exception ex) {
			Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
		}
		sendNotifications(messageId, mode, extras);
	}

	/**
	 * Static and guarded by the synchronized method below, so ids stay increasing across all
	 * callers in the process.
	 */
	private static int lastMessageId;

	// non-negative id derived from the current time, at least 3 above the last one, as a tray
	// notification's two intents take the id plus 1 and plus 2
	public static synchronized int generateMessageId() {
		long currentTimeMs = System.currentTimeMillis();
		// Example: the low 31 bits of the time give 1000 and the previous id is 999, so max(1000,
		// 1002) yields 1002. Two calls in the same millisecond give T and then T+3.
		lastMessageId = Math.max((int) (currentTimeMs & 0x7FFFFFFFL), lastMessageId + 3);
		return lastMessageId;
	}


	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mReceiver;
}
