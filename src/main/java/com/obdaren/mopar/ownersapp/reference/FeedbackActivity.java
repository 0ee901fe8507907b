/*
 * Collects free-text feedback about one document and reports it as a tracked event. The document
 * name comes from the launching intent's "DocumentName" extra. The send button packs the text,
 * that name and a timestamp into a WeightedAttributes for app.trackEvent. The close button instead
 * subscribes the "User_Comment_Cancelled" push channel. Every exit, including back, goes through
 * closeScreen, so the screen always slides down.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;
import com.obdaren.vehicleinfo.ram.R;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity {

	MoparApp app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (MoparApp)getApplication();
		
		setContentView(R.layout.feedback_activity);
		
		// Falls back to an empty name when the extra is missing, but the extras bundle itself must
		// be present.
		String documentName = getIntent().getExtras().getString("DocumentName", "");		
		
		// close button
		((TextView)findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {app.subscribePushChannel("User_Comment_Cancelled");closeScreen();}
		});
		
		final BrandedEditText contentEntry = (BrandedEditText)findViewById(R.id.feedback_content_entry);

        // Send button
        final CustomFontBrandedButton submitButton = (CustomFontBrandedButton) findViewById(R.id.feedback_submit_button);

        /*This is the listener which listens the event of the text being edited in the Content Entry block*/
        contentEntry.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //left empty intentionally
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //left empty intentionally
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button follows the text: it is enabled whenever at least one character
                // is present, even if that character is whitespace.
                if (s.toString().length() == 0) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);

                }
            }
        });

		contentEntry .setActivated(false);

		contentEntry.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
			    // Masking removes the pointer-index bits before the action is compared.
			    final int action = event.getAction();
			    switch (action & MotionEvent.ACTION_MASK)
			    {
			    case MotionEvent.ACTION_DOWN:
			        // The field is activated on touch unless the configuration reports the
			        // hardware keyboard as hidden.
			        if (getResources().getConfiguration().keyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES)
			            contentEntry.setActivated(true);
			        break;

			    }

			    // Returning false lets the EditText handle the touch as usual, so focus and cursor
			    // placement still happen.
			    return false;
			}
		});

		contentEntry.setOnDeactivatedListener(new BrandedEditText.OnDeactivatedListener()
		{
			@Override
			public void onDeactivated()
			{
			}
		});
						
		submitButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		submitButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeightedAttributes wa = new WeightedAttributes();
				wa.label = "User_Comment_Added";
				// The event weight is the current timestamp.
				wa.weight = CommonUtils.currentTimestamp();
				wa.attributes = new HashMap<String, String>();				
				wa.attributes.put("Feedback", contentEntry.getText().toString());
				wa.attributes.put("Document", documentName);
				app.trackEvent(wa);
				closeScreen();
			}
		});
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	private void closeScreen()
	{
		// overridePendingTransition must follow finish immediately for the slide-to-bottom exit
		// animation to apply.
		finish();
		overridePendingTransition(R.anim.still, R.anim.slide_to_bottom);
	}

}
