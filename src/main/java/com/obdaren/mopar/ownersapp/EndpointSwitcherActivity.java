/*
 * Lets the user choose which backend environment each of three service groups uses: identity,
 * services and loyalty. onCreate turns the current static URLs into environment indexes with
 * environmentIndexForUrl and marks the matching rows with check icons. Row clicks change only the
 * pending index fields and the icons. Save pushes those indexes into the static URLs through the
 * apply methods, stores them in SharedPreferences and returns RESULT_OK. Back returns
 * RESULT_CANCELED and leaves the URLs as they were.
 */
package com.obdaren.mopar.ownersapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obdaren.vehicleinfo.ram.R;

public class EndpointSwitcherActivity extends Activity implements
		View.OnClickListener {
	private MoparApp app;

	/**
	 * These values serve both as pending selections and as the numbers saved to preferences;
	 * environmentIndexForUrl returns the same literals 0 to 3.
	 */
	private static final int ENVIRONMENT_PRODUCTION = 0;
	private static final int ENVIRONMENT_STAGING = 1;
	private static final int ENVIRONMENT_TEST = 2;
	private static final int ENVIRONMENT_QA = 3;

	/**
	 * Pending choices that reach the static URLs only when Save is pressed; until then they drive
	 * only the check icons.
	 */
	private int idnEnvironment, servicesEnvironment, loyaltyEnvironment;

	RelativeLayout idnProdLayout, idnStagingLayout, idnQaLayout;
	RelativeLayout servicesProdLayout, servicesStagingLayout, servicesTestLayout;
	RelativeLayout loyaltyProdLayout, loyaltyStagingLayout;

	ImageView idnProdCheck, idnStagingCheck, idnQaCheck;
	ImageView servicesProdCheck, servicesStagingCheck, servicesTestCheck;
	ImageView loyaltyProdCheck, loyaltyStagingCheck;

	ProgressBar progressBar;
	Button backButton, saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = MoparApp.getInstance();

		setContentView(R.layout.endpoint_switcher_activity);

		idnProdLayout = (RelativeLayout)findViewById(R.id.endpoint_tweddle_prod);
		idnStagingLayout = (RelativeLayout)findViewById(R.id.endpoint_tweddle_staging);
		idnQaLayout = (RelativeLayout)findViewById(R.id.endpoint_tweddle_qa);
		servicesProdLayout = (RelativeLayout)findViewById(R.id.endpoint_fca_prod);
		servicesStagingLayout = (RelativeLayout)findViewById(R.id.endpoint_fca_staging);
		servicesTestLayout = (RelativeLayout)findViewById(R.id.endpoint_fca_test);
		loyaltyProdLayout = (RelativeLayout)findViewById(R.id.endpoint_jeep_wave_prod);
		loyaltyStagingLayout = (RelativeLayout)findViewById(R.id.endpoint_jeep_wave_staging);

		idnProdCheck = (ImageView)findViewById(R.id.endpoint_tweddle_prod_check);
		idnStagingCheck = (ImageView)findViewById(R.id.endpoint_tweddle_staging_check);
		idnQaCheck = (ImageView)findViewById(R.id.endpoint_tweddle_qa_check);
		servicesProdCheck = (ImageView)findViewById(R.id.endpoint_fca_prod_check);
		servicesStagingCheck = (ImageView)findViewById(R.id.endpoint_fca_staging_check);
		servicesTestCheck = (ImageView)findViewById(R.id.endpoint_fca_test_check);
		loyaltyProdCheck = (ImageView)findViewById(R.id.endpoint_jeep_wave_prod_check);
		loyaltyStagingCheck = (ImageView)findViewById(R.id.endpoint_jeep_wave_staging_check);

		idnProdLayout.setOnClickListener(this);
		idnStagingLayout.setOnClickListener(this);
		idnQaLayout.setOnClickListener(this);
		servicesProdLayout.setOnClickListener(this);
		servicesStagingLayout.setOnClickListener(this);
		servicesTestLayout.setOnClickListener(this);
		loyaltyProdLayout.setOnClickListener(this);
		loyaltyStagingLayout.setOnClickListener(this);

		// If a URL is not recognized, the index is -1; the update method stores it but matches no
		// case, so no row in that group is checked.
		updateIdnEnvironment(environmentIndexForUrl(MoparApp.idnUrl));
		// The services group is identified by oauthUrl alone; wwwUrlPrefix and b2cServicesUrl are
		// not consulted here.
		updateServicesEnvironment(environmentIndexForUrl(MoparApp.oauthUrl));
		updateLoyaltyEnvironment(environmentIndexForUrl(MoparApp.jeepUrl));

		progressBar = (ProgressBar)findViewById(R.id.endpoint_progress);
		backButton = (Button)findViewById(R.id.endpoint_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		saveButton = (Button)findViewById(R.id.endpoint_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing every row listener and disabling both buttons freezes the selection, so
				// the values applied and saved below are the ones shown.
				progressBar.setVisibility(View.VISIBLE);
				saveButton.setEnabled(false);
				backButton.setEnabled(false);
				idnProdLayout.setOnClickListener(null);
				idnStagingLayout.setOnClickListener(null);
				idnQaLayout.setOnClickListener(null);
				servicesProdLayout.setOnClickListener(null);
				servicesStagingLayout.setOnClickListener(null);
				servicesTestLayout.setOnClickListener(null);
				loyaltyStagingLayout.setOnClickListener(null);
				loyaltyProdLayout.setOnClickListener(null);

				// The static URLs are set first so the new endpoints are in place before the
				// result reaches the caller.
				applyIdentityEnvironment(idnEnvironment);
				applyServicesEnvironment(servicesEnvironment);
				applyVipEnvironment(loyaltyEnvironment);

				// The preferences file is named after this class's simple name, and the keys below
				// hold the raw environment indexes, -1 included.
				SharedPreferences.Editor prefsEditor =
						app.getSharedPreferences(
								EndpointSwitcherActivity.class.getSimpleName(),
								MODE_PRIVATE).edit();

				prefsEditor.putInt("tweddle_environment", idnEnvironment);
				prefsEditor.putInt("fca_environment", servicesEnvironment);
				prefsEditor.putInt("jeep_wave_environment", loyaltyEnvironment);

				// commit writes synchronously, so the stored indexes are on disk before finish
				// runs.
				prefsEditor.commit();

				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * The hardware back key and the on-screen back button both end here, discarding pending
	 * choices without touching the static URLs.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Each group offers its own subset: identity has production, staging and QA; services has
		// production, staging and test; loyalty has only production and staging.
		switch (view.getId()) {
			case R.id.endpoint_tweddle_prod:
				updateIdnEnvironment(ENVIRONMENT_PRODUCTION);
				break;
			case R.id.endpoint_tweddle_staging:
				updateIdnEnvironment(ENVIRONMENT_STAGING);
				break;
			case R.id.endpoint_tweddle_qa:
				updateIdnEnvironment(ENVIRONMENT_QA);
				break;
			case R.id.endpoint_fca_prod:
				updateServicesEnvironment(ENVIRONMENT_PRODUCTION);
				break;
			case R.id.endpoint_fca_staging:
				updateServicesEnvironment(ENVIRONMENT_STAGING);
				break;
			case R.id.endpoint_fca_test:
				updateServicesEnvironment(ENVIRONMENT_TEST);
				break;
			case R.id.endpoint_jeep_wave_prod:
				updateLoyaltyEnvironment(ENVIRONMENT_PRODUCTION);
				break;
			case R.id.endpoint_jeep_wave_staging:
				updateLoyaltyEnvironment(ENVIRONMENT_STAGING);
				break;
		}
	}

	/**
	 * The field is always set, but only production, staging or QA toggles the icons so exactly one
	 * identity check shows; any other value leaves the icons as they were.
	 */
	private void updateIdnEnvironment(int environment) {
		idnEnvironment = environment;
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				idnProdCheck.setVisibility(View.VISIBLE);
				idnStagingCheck.setVisibility(View.INVISIBLE);
				idnQaCheck.setVisibility(View.INVISIBLE);
				break;
			case ENVIRONMENT_STAGING:
				idnProdCheck.setVisibility(View.INVISIBLE);
				idnStagingCheck.setVisibility(View.VISIBLE);
				idnQaCheck.setVisibility(View.INVISIBLE);
				break;
			case ENVIRONMENT_QA:
				idnProdCheck.setVisibility(View.INVISIBLE);
				idnStagingCheck.setVisibility(View.INVISIBLE);
				idnQaCheck.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Static so it reads no activity state; it writes only idnUrl, and an unmatched value such as
	 * TEST or -1 leaves it unchanged. For example, 1 selects the staging URL.
	 */
	public static void applyIdentityEnvironment(int environment) {
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				MoparApp.idnUrl = "https://idn.identity-provider.example";
				break;
			case ENVIRONMENT_STAGING:
				MoparApp.idnUrl = "https://idnstage.identity-provider.example";
				break;
			case ENVIRONMENT_QA:
				MoparApp.idnUrl = "https://idnqa.identity-provider.example";
				break;
		}
	}

	/**
	 * Same pattern as the identity group, with test in place of QA; QA or -1 keeps the icons but
	 * still overwrites servicesEnvironment.
	 */
	private void updateServicesEnvironment(int environment) {
		servicesEnvironment = environment;
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				servicesProdCheck.setVisibility(View.VISIBLE);
				servicesTestCheck.setVisibility(View.INVISIBLE);
				servicesStagingCheck.setVisibility(View.INVISIBLE);
				break;
			case ENVIRONMENT_STAGING:
				servicesProdCheck.setVisibility(View.INVISIBLE);
				servicesTestCheck.setVisibility(View.INVISIBLE);
				servicesStagingCheck.setVisibility(View.VISIBLE);
				break;
			case ENVIRONMENT_TEST:
				servicesProdCheck.setVisibility(View.INVISIBLE);
				servicesTestCheck.setVisibility(View.VISIBLE);
				servicesStagingCheck.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * All three service fields are written together so they always point at one environment; for
	 * example, 2 sets the test prefix, OAuth host and B2C host as one set.
	 */
	public static void applyServicesEnvironment(int environment) {
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				MoparApp.wwwUrlPrefix = "https://www.";
				MoparApp.oauthUrl = "https://oauth.automaker.example";
				MoparApp.b2cServicesUrl = "https://www.b2csvcs.automaker.example";
				break;
			case ENVIRONMENT_STAGING:
				MoparApp.wwwUrlPrefix = "https://uat.";
				MoparApp.oauthUrl = "https://oauth-stage.automaker.example";
				MoparApp.b2cServicesUrl = "https://uat.b2csvcs.automaker.example";
				break;
			case ENVIRONMENT_TEST:
				MoparApp.wwwUrlPrefix = "https://test.";
				MoparApp.oauthUrl = "https://oauth-test.automaker.example";
				MoparApp.b2cServicesUrl = "https://test.b2csvcs.automaker.example";
				break;
		}
	}

	/**
	 * Only two rows exist, so any value other than 0 or 1 stores the index but changes no icon.
	 */
	private void updateLoyaltyEnvironment(int environment) {
		loyaltyEnvironment = environment;
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				loyaltyProdCheck.setVisibility(View.VISIBLE);
				loyaltyStagingCheck.setVisibility(View.INVISIBLE);
				break;
			case ENVIRONMENT_STAGING:
				loyaltyProdCheck.setVisibility(View.INVISIBLE);
				loyaltyStagingCheck.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Only production and staging exist here; any other value leaves jeepUrl unchanged.
	 */
	public static void applyVipEnvironment(int environment) {
		switch(environment) {
			case ENVIRONMENT_PRODUCTION:
				MoparApp.jeepUrl = "https://brand.partsclub.example";
				break;
			case ENVIRONMENT_STAGING:
				MoparApp.jeepUrl = "https://brand-uat.partsclub.example";
				break;
		}
	}

	// Maps a configured base URL back to its environment index, or -1 if unknown.
	public static int environmentIndexForUrl(String urlString) {
		switch(urlString) {
			case "https://idn.identity-provider.example":
			case "https://oauth.automaker.example":
			case "https://www.b2csvcs.automaker.example":
			case "https://www.":
			case "https://brand.partsclub.example":
				return 0;
			case "https://idnstage.identity-provider.example":
			case "https://oauth-stage.automaker.example":
			case "https://uat.b2csvcs.automaker.example":
			case "https://uat.":
			case "https://brand-uat.partsclub.example":
				return 1;
			case "https://oauth-test.automaker.example":
			case "https://test.b2csvcs.automaker.example":
			case "https://test.":
				return 2;
			case "https://idnqa.identity-provider.example":
				return 3;
		}

		// -1 matches no ENVIRONMENT constant, so the update and apply methods treat it as "no
		// change".
		return -1;
	}
}
