/*
 * Asks the alert center to accept an alert, then polls it until the alert is done.
 * startActionAlert packs the login and alert ids into an intent. onHandleIntent unpacks them on
 * the worker thread and runs handleActionAlert. That method resends one GET request every ten
 * seconds while isActive holds. The Volley response listener and onDestroy can both clear isActive
 * to stop the loop.
 */
package gr.landeto.hunterguide.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.Utility;

import java.util.Locale;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass that polls the alert center on a separate
 * handler thread until the alert is completed.
 */
public class AlertIntentService extends IntentService {

	private static final String	ACTION_SEND_ALARM	= "gr.landeto.safehunter.action.SEND_ALARM";

	private static final String	ALERT_LOGIN_ID		= "gr.landeto.safehunter.alert.LOGIN_ID";
	private static final String	ALERT_ID			= "gr.landeto.safehunter.alert.ID";

	private static final String	TAG					= AlertIntentService.class.getSimpleName();

	private static final int	ALERT_STATUS_PROCESSING	= 2;
	private static final int	ALERT_STATUS_COMPLETED	= 3;

	/**
	 * Volatile because the polling loop reads it on the worker thread, while onDestroy and the
	 * response listener write it from other threads.
	 */
	private volatile boolean	isActive			= true;

	/**
	 * 1000 ms times 10 gives 10000 ms between sends.
	 */
	private static final int	DELAY				= 1000 /* 1 sec */* 10 /* 10 sec */;

	/**
	 * Starts true and is cleared after the first processing response, so the "received"
	 * notification appears once per service instance.
	 */
	private boolean				isNotifiable		= true;

	public AlertIntentService() {

		super("AlertIntentService");
	}

	public static void startActionAlert(Context context, String loginId, String alertId) {

		Intent intent = new Intent(context, AlertIntentService.class);
		intent.setAction(ACTION_SEND_ALARM);
		intent.putExtra(ALERT_LOGIN_ID, loginId);
		intent.putExtra(ALERT_ID, alertId);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SEND_ALARM.equals(action)) {
				final String loginId = intent.getStringExtra(ALERT_LOGIN_ID);
				final String alertId = intent.getStringExtra(ALERT_ID);
				handleActionAlert(loginId, alertId);
			}
		}
	}

	@Override
	public void onDestroy() {

		isActive = false;
		super.onDestroy();
	}

	private void handleActionAlert(String loginId, String alertId) {

		final String baseUrl = "https://api.example/admin/websvc/sendaccept.php?idcode=%s&alertid=%s";
		final String url = String.format(Locale.getDefault(), baseUrl, loginId, alertId);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				switch (Integer.parseInt(response.optString("state"))) {
				case ALERT_STATUS_PROCESSING:
					isActive = true;
					// With a state of 2 on the first, second and third polls, only the first poll
					// posts a notification.
					if (isNotifiable) {
						Utility.createNotification(getResources().getString(R.string.notify_alert_received_title), getResources().getString(R.string.notify_alert_received_message));
					}
					isNotifiable = false;
					break;

				case ALERT_STATUS_COMPLETED:
					// Clearing the flag ends the while loop after its current sleep, and the
					// service can then finish.
					isActive = false;
					Utility.createNotification(getResources().getString(R.string.notify_alert_received_title), getResources().getString(R.string.notify_alert_completed_message));
					SafeHunterApp.getInstance().cancelPendingRequests("ALERT_CENTER_RESPONSE");
					break;
				default:
					break;
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e(TAG, "" + error);
			}
		});
		// Zero retries, because the loop already sends the request again every ten seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Each pass adds the same request object to the app queue under the tag that the completed
		// case cancels. An interrupt is logged and the loop goes on.
		while (isActive) {
			try {
				SafeHunterApp.getInstance().addToRequestQueue(request, "ALERT_CENTER_RESPONSE");
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				Log.e(TAG, "" + e);
			}
		}
	}
}
