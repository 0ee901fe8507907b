/*
 * Screen that requests a temporary password for an e-mail address. The submit button in the title
 * bar is re-enabled or disabled after every edit, depending on whether CommonUtils.isValidEmail
 * accepts the text. Submitting shows a progress overlay, disables submit, hides the keyboard and
 * runs a TempPasswordRequest. Its callback restores the controls and shows either an error dialog,
 * whose try again resubmits, or a success dialog, whose OK closes the screen.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.vehicleinfo.ram.R;

public class ForgotPasswordActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);
        setupTitleBar();
        watchEmailField();
        setupProgressBar();
    }

    private void setupTitleBar() {
        View back = this.findViewById(R.id.title_bar_left_text_button);
        View submit = this.findViewById(R.id.title_bar_right_text_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoparApp)ForgotPasswordActivity.this.getApplicationContext()).subscribePushChannel("User_Navigated_SubmitEmail");
                ForgotPasswordActivity.this.submitEmail();
            }
        });
    }

    private void watchEmailField() {
        // enable the submit button only while the field holds a valid e-mail address
        EditText emailBox = (EditText)this.findViewById(R.id.emailBox);

        emailBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                ForgotPasswordActivity.this.updateSubmitButton();
            }
        });
    }

    private void setupProgressBar() {
        final ExtendedProgressBar progressBar = (ExtendedProgressBar) this.findViewById(R.id.progressBar);
        progressBar.setColor(MoparApp.brandMainColor);
    }

    private void submitEmail() {
        final View progressLayout = this.findViewById(R.id.progressLayout);
        EditText emailBox = (EditText)this.findViewById(R.id.emailBox);
        final View submitButton = this.findViewById(R.id.title_bar_right_text_button);

        // The field is read at call time, so a retry sends whatever the field holds then.
        String email = emailBox.getText().toString();

        progressLayout.setVisibility(View.VISIBLE);
        // Disabling submit keeps a second request from starting while one is running. The callback
        // re-enables it whatever the outcome.
        submitButton.setEnabled(false);
        CommonUtils.hideKeyboard(this);

        TempPasswordRequest request = new TempPasswordRequest(email, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result, Object error) {
                progressLayout.setVisibility(View.GONE);
                submitButton.setEnabled(true);

                // Only a non-null true result with no error counts as success; false, null or any
                // error leads to the error dialog.
                if (error != null || result == null || !result) {
                    showErrorAlert();
                } else {
                    showSuccessAlert();
                }
            }
        });
        request.execute();
    }

    private void showErrorAlert() {
        // The message joins the server-error and please-try-again strings with a space. Cancel
        // leaves the user on the screen, and try again calls submitEmail once more.
        CommonUtils
                .showMoparDialog(
                        getString(R.string.AppAlert_Alert_Content_General_ServerError)
                                + " "
                                + getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                        null, getString(android.R.string.cancel),
                        getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                        this, new CommonUtils.DialogCallback() {
                            @Override	public void onRetry() {}
                            @Override	public void onCancel() {
                            }
                            @Override	public void onConfirm() {
                                submitEmail();
                            }
                        });
    }

    private void showSuccessAlert() {
        // no cancel
        CommonUtils
                .showMoparDialog(
                        getString(R.string.Log_In_Forgot_Password_Success_Title),
                        getString(R.string.Log_In_Forgot_Password_Success_Body), null,
                        getString(R.string.Log_In_Forgot_Password_Success_Ok),
                        this, new CommonUtils.DialogCallback() {
                            @Override	public void onRetry() {}
                            @Override	public void onCancel() {
                            }
                            @Override	public void onConfirm() {
                                ForgotPasswordActivity.this.closeActivity();
                            }
                        });
    }

    private void updateSubmitButton() {
        EditText email = (EditText)this.findViewById(R.id.emailBox);
        // Runs after every text change, so the button follows the current validity of the field.
        findViewById(R.id.title_bar_right_text_button).setEnabled(CommonUtils.isValidEmail(email.getText().toString()));
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Back button, system back and the success dialog all exit here with the same slide-right
     * animation.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
