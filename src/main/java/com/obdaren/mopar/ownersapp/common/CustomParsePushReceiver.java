/*
 * Customizes how Parse push messages are shown and opened. Each push's JSON payload sits under the
 * com.parse.Data extra, and its action string marks recall or coupon pushes. When the app is in
 * the foreground and notifications are on, getNotification opens DialogActivity and returns null,
 * so no system notification appears. In the background it uses the default notification. A tap on
 * that notification calls onPushOpen, which starts MainAct if it is active and SplashAct if not.
 * Both paths pass the same launch flags and the original push intent as extras.
 */
package com.obdaren.mopar.ownersapp.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomParsePushReceiver extends ParsePushBroadcastReceiver {
	private static String dataKey = "com.parse.Data";
    private static String actionKey = "action";
	private static String alertKey = "alert";

    private static String recallAction = "RECALL";
    private static String couponAction = "COUPON_NOTIFICATION";
    /**
     * These public extra keys are how the push is passed to the activities this receiver starts.
     */
    public static String recallLaunchExtra = "recall_notification_launch";
    public static String couponLaunchExtra = "coupon_notification_launch";
    public static String couponTextExtra = "coupon_notification_text";
    public static String parseIntentExtra = "notification_parse_intent";

	@Override
	protected int getSmallIconId(Context context, Intent intent) {
		return R.drawable.icon_car_notification;
	}

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		String payload = intent.getExtras().getString(dataKey);
		String action = null;
		try {
			JSONObject jsonObject = new JSONObject(payload);
			if (jsonObject !=null) {
				// getString throws when the key is missing. The catch below then leaves action
				// null, so neither flag is set.
				action = jsonObject.getString(actionKey);
			}
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		// Uses contains rather than equals, so any action string that includes RECALL counts. Both
		// flags can be true at once.
		boolean recallReceived = (action != null) && action.contains(recallAction);
        boolean couponReceived = (action != null) && action.contains(couponAction);


		if (MainAct.isActive){
			Intent newintent = new Intent(context.getApplicationContext(), MainAct.class);
			// NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP
			// reuses an activity already on top instead of stacking a copy.
			newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (recallReceived) {
				newintent.putExtra(recallLaunchExtra, true);
			}
            if (couponReceived){
                newintent.putExtra(couponLaunchExtra, true);
            }

            // The original push intent travels with the launch so the target activity can read it.
            newintent.putExtra(parseIntentExtra, intent);

			context.startActivity(newintent);
		} else {
			Intent newintent = new Intent(context.getApplicationContext(), SplashAct.class);
			newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (recallReceived) {
				newintent.putExtra(recallLaunchExtra, true);
			}
            if (couponReceived){
                newintent.putExtra(couponLaunchExtra, true);
            }

			newintent.putExtra(parseIntentExtra, intent);

			context.startActivity(newintent);
		}

	}

	@Override
	protected Notification getNotification(Context context, Intent intent) {

		// A missing preference counts as enabled.
		boolean notificationsOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_notifications_enabled", true);
		if (notificationsOn) {
			// if the app is in foreground display an in-app dialog
			if (ForegroundTracker.isResumed()) {

				String payload = intent.getExtras().getString(dataKey);
                String action = null;
                String alertText = null;
				boolean recallReceived = false;

				try {
					JSONObject jsonObject = new JSONObject(payload);
					if (jsonObject !=null) {
						// has() guards each key, so a missing key leaves the value null instead of
						// throwing.
						action = (jsonObject.has(actionKey)) ? jsonObject.getString(actionKey) : null;
						alertText = (jsonObject.has(alertKey)) ? jsonObject.getString(alertKey) : null;

					}
				}  catch (JSONException e) {
					e.printStackTrace();
				}
				recallReceived = (action != null) && action.contains(recallAction);
                boolean couponReceived = (action != null) && action.contains(couponAction);

                // The in-app dialog opens for a recall, a coupon or a non-empty alert. Recall
                // wins: when both flags are set, only recallLaunchExtra is sent and no alert text.
                if (recallReceived || couponReceived || (alertText !=null && !alertText.isEmpty())){
                    Intent popupIntent = new Intent(context.getApplicationContext(), DialogActivity.class);
                    if (recallReceived){
                        popupIntent.putExtra(recallLaunchExtra, true);
                    } else {
                        popupIntent.putExtra(couponTextExtra, alertText);
                        if (couponReceived){
                            popupIntent.putExtra(couponLaunchExtra, true);
                        }
                    }
                    popupIntent.putExtra(parseIntentExtra, intent);
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(popupIntent);
                    // Returning null stops the framework from posting a system notification,
                    // because the dialog takes its place.
                    return null;
                }
			} else {
				return super.getNotification(context, intent);
			}
		}
		// Reached when notifications are off, or when the app is in the foreground but the payload
		// has nothing to show. No notification is posted either way.
		return null;
	}
}
