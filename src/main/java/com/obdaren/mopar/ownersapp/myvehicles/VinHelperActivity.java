/*
 * Shows a VIN help layout whose only action is closing. The on-screen back button and the system
 * back key both finish the activity with a slide-to-the-right animation.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.vehicleinfo.ram.R;

public class VinHelperActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_vehicles_vin_helper_activity);

        findViewById(R.id.vin_scanner_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });
    }

    /**
     * The animation is overridden after finish so that it applies to this closing transition.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        closeWithAnimation();
    }
}
