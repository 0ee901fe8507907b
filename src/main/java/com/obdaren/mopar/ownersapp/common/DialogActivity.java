/*
 * A dialog-only activity that shows a foreground push message. It reads the recall and coupon
 * flags and the alert text that CustomParsePushReceiver put in its intent. It subscribes to a
 * channel that marks the push was received, then shows a native dialog. On confirm, it subscribes
 * to a "responded" channel, records the app open with Parse analytics using the forwarded push
 * intent, and for recall or coupon pushes opens MainAct or SplashAct. Either dialog choice
 * finishes the activity.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.ParseAnalytics;

public class DialogActivity extends BaseActivity {

    MoparApp app;
    boolean recallReceived, couponReceived;
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        app = (MoparApp) getApplication();
        recallReceived = false;
        couponReceived = false;
        resources = getResources();
        Intent intent = getIntent();
        // The else-if makes recall win. A coupon flag is ignored when the recall flag is set,
        // which matches the receiver sending only one of them.
        if (intent.getBooleanExtra(CustomParsePushReceiver.recallLaunchExtra, false)) {
            recallReceived = true;
        } else if (intent.getBooleanExtra(CustomParsePushReceiver.couponLaunchExtra, false)) {
            couponReceived = true;
        }

        showNotificationDialog();
    }

    /**
     * Left empty so Back cannot close the activity. The dialog must be dismissed with one of its
     * buttons.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    private void showNotificationDialog(){

        if (recallReceived){
            // Channel names are fixed strings, one per event and push type.
            app.subscribePushChannel("User_Received_VINRecall_InApp_PushNotification");
        }
        if (couponReceived){
            app.subscribePushChannel("User_Received_Coupon_InApp_PushNotification");
        }

        String dialogContent;
        if (recallReceived){
            dialogContent = resources.getString(R.string.Push_Notifications_Content_Recall_Push_Message);
        } else {
            // The alert text is used for coupon and plain pushes. When it is null or empty, a
            // fixed message is used instead.
            dialogContent = getIntent().getStringExtra(CustomParsePushReceiver.couponTextExtra);
            if (dialogContent == null || dialogContent.isEmpty()){
                if (couponReceived){
                    dialogContent = "There is a new coupon available!";
                } else {
                    dialogContent = "You have a new notification";
                }
            }
        }


        CommonUtils.showNativeDialog(resources.getString(R.string.app_name),
                dialogContent,
                resources.getString(R.string.Push_Notifications_Content_Close),
                resources.getString(R.string.Push_Notifications_Content_View_Now),
                DialogActivity.this,
                new CommonUtils.DialogCallback() {
                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onConfirm() {
                        if (recallReceived){
                            app.subscribePushChannel("User_Responded_To_VINRecall_InApp_PushNotification");
                        }
                        if (couponReceived){
                            app.subscribePushChannel("User_Responded_To_Coupon_InApp_PushNotification");
                        }


                        Intent parseIntent = (Intent)getIntent().getParcelableExtra(CustomParsePushReceiver.parseIntentExtra);
                        // Reads back the push intent that the receiver stored, so the analytics
                        // event refers to that push.
                        ParseAnalytics.trackAppOpenedInBackground(parseIntent);

                        // A plain alert push only closes the dialog. Only recall and coupon pushes
                        // open a screen.
                        if (recallReceived || couponReceived){
                            if (MainAct.isActive){
                                Intent intent = new Intent(DialogActivity.this, MainAct.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                if (recallReceived) {
                                    intent.putExtra(CustomParsePushReceiver.recallLaunchExtra, true);
                                }
                                if (couponReceived) {
                                    intent.putExtra(CustomParsePushReceiver.couponLaunchExtra, true);
                                }

                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(DialogActivity.this, SplashAct.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                if (recallReceived) {
                                    intent.putExtra(CustomParsePushReceiver.recallLaunchExtra, true);
                                }
                                if (couponReceived) {
                                    intent.putExtra(CustomParsePushReceiver.couponLaunchExtra, true);
                                }

                                startActivity(intent);
                            }
                        }
                        // Called on every confirm so the dialog activity never stays behind the
                        // screen it opened.
                        finish();
                    }

                    @Override
                    public void onRetry() {
                        //Nothing to do here
                    }
                });
    }
}
