/*
 * Runs the splash and sign-in screen. It builds the login form, refills it from the account saved
 * by an earlier remembered sign-in, and keeps the typed email and password in fields. Sign-in runs
 * on a background thread: it authenticates, resolves the user id and profile, saves or updates the
 * stored account, and then opens the found-vehicles screen or asks the SplashAct host for the next
 * screen. After the first layout pass it records the logo positions, applies the start-type layout
 * and notifies a LayoutListener host. The host then builds and starts animations with the public
 * ObjectAnimator factories.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.api.OwnersApi;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.BrandedCheckBox;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.FoundVehiclesActivity;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

/**
 * Needs an argument bundle holding app_start_type and a host that is a SplashAct, because sign-in
 * and both error dialogs cast getActivity() to SplashAct without checking its type.
 */
public class SplashFragment extends Fragment {
	private CustomFontBrandedButton signInButton;
	private CustomFontBrandedButton registerButton;
    private CustomFontBrandedButton laterButton;
    private CustomFontBrandedButton forgotButton;
    private TextView privacyButton;
    private RelativeLayout titleBar;
    private ImageView logo;
    private LinearLayout viewContainer;
    private BrandedCheckBox rememberMeCheckBox;
    private BrandedEditText emailEntry;
    private BrandedEditText passwordEntry;

    /**
     * These mirror the entry text, but the text watchers store null instead of an empty string, so
     * null is the only empty state that attemptSignIn and the activation logic need to test.
     */
    private String email;
    private String password;

    /**
     * Read from an integer resource; it selects the logo anchor, the colour variant and the logo
     * scaling in start type 3.
     */
    private int brandId;
    /**
     * Comes from the app_start_type argument and is checked once, after the first layout, by
     * applyStartTypeLayout; values other than 1, 2 and 3 leave the inflated layout as it is.
     */
    private int startType;
    /**
     * These stay 0 until captureLogoPositions runs after the first layout, so logoUpAnimator and
     * prepareFadeIn only give useful positions once onLayoutComplete has fired.
     */
    private float logoStartY;
    private float logoEndY;
    private float titleBarBottomY;

    private MoparApp app;
    View rootView;

    @Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
        app = MoparApp.getInstance();
        brandId = getResources().getInteger(R.integer.app_brand_id);
        // getArguments() must not be null here; if the key is missing the value is 0, which
        // matches no start type.
        startType = getArguments().getInt("app_start_type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.splash_login_fragment, container, false);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.login_title_bar);
        logo = (ImageView) rootView.findViewById(R.id.splash_logo);
        // The logo's layout params are built in code so the anchor can depend on brandId: for
        // brand 4 the logo sits at the bottom with its own margin, and for every other brand it
        // sits at the top with the start margin.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(brandId == 4) {
            logoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            logoParams.bottomMargin = app.getResources().getDimensionPixelSize(R.dimen.splash_overlay_jeep_margin);
        } else {
            logoParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            logoParams.topMargin = app.getResources().getDimensionPixelSize(R.dimen.splash_logo_Y_start);
        }

        logo.setLayoutParams(logoParams);

        viewContainer = (LinearLayout) rootView.findViewById(R.id.login_view_container);

        emailEntry = (BrandedEditText) rootView.findViewById(R.id.login_email_entry);
        passwordEntry = (BrandedEditText) rootView.findViewById(R.id.login_password_entry);

        // Both entries start deactivated. Touches and the deactivation callback below change that,
        // and the callback works the state out again from the stored text.
        emailEntry.setActivated(false);
        emailEntry.setOnDeactivatedListener(new BrandedEditText.OnDeactivatedListener() {
            @Override
            public void onDeactivated() {
                updateActivatedStates();
            }
        });
        // On a finger-down, while the keyboard is not reported as hidden, this field is activated
        // and the password field is activated only if it already holds text. Returning false lets
        // the EditText handle the touch as usual, so focus and cursor placement still work.
        emailEntry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch(action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						if(getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
							emailEntry.setActivated(true);

                            if(password != null && password.length() > 0) {
                                passwordEntry.setActivated(true);
                            } else {
                                passwordEntry.setActivated(false);
                            }
						}
						break;
					}
                }
				return false;
			}
		});
        emailEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field stores null, so attemptSignIn treats a cleared email as
                // missing.
                if(s.toString().length() > 0) {
                    email = s.toString();
                } else {
                    email = null;
                }
            }
        });

		
		passwordEntry.setActivated(false);
		passwordEntry.setOnDeactivatedListener(new BrandedEditText.OnDeactivatedListener() {
			@Override
			public void onDeactivated() {
				updateActivatedStates();	
			}
		});
		// Works like the email listener with the roles swapped: the password field is activated,
		// and the email field stays activated only if it has text.
		passwordEntry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch(action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						if(getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
							passwordEntry.setActivated(true);

                            if(email != null && email.length() > 0) {
                                emailEntry.setActivated(true);
                            } else {
                                emailEntry.setActivated(false);
                            }
						}
						break;
					}
                }
				return false;
			}
		});
		passwordEntry.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
			public void afterTextChanged(Editable s) {
				// An emptied field stores null, the same rule as for email.
				if(s.toString().length() > 0) {
					password = s.toString();
				} else {
					password = null;
				}
			}
		});
		
		rememberMeCheckBox = (BrandedCheckBox) rootView.findViewById(R.id.login_remember_me);
		// Toggling the box only reports a push-channel event. The remember_me preference itself is
		// written only after a successful sign-in.
		rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					app.subscribePushChannel("User_Selected_RememberMe");
				} else {
					app.subscribePushChannel("User_Unselected_RememberMe");
				}
			}
		});

		// If we're remembering our user we'll get their email and password
        if(app.getBooleanPreference("remember_me", true)) {
            rememberMeCheckBox.setChecked(true);

            // last_user is the account name saved by an earlier remembered sign-in, and it is
            // matched against AccountManager account names.
            String lastUser = app.getStringPreference("last_user", null);

            if(lastUser != null) {
                final AccountManager manager = AccountManager.get(getActivity());
                // The account type is the app's package name, the same type that is searched again
                // when saving after sign-in.
                final Account[] accounts = manager.getAccountsByType(app.getPackageName());

                for(Account account : accounts) {
                    if(lastUser.equals(account.name)) {
                        // get the cached password from the Account Manager
                        try {
                            // The stored password is encrypted. Any failure to read or decrypt it
                            // is swallowed before setCredentials runs, so neither field is filled,
                            // not even the email.
                            String password = AccountHelper.decryptWithStoredKey(app, manager.getPassword(account));
                            setCredentials(lastUser, password);
                        } catch (Exception e) {
                            // no-op
                        }
                        // Only the first account whose name matches is used.
                        break;
                    }
                }
            }
        } else {
            rememberMeCheckBox.setChecked(false);
        }

        
		signInButton = (CustomFontBrandedButton) rootView.findViewById(R.id.login_signin_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				app.subscribePushChannel("User_Navigated_SignIn");
				attemptSignIn();
			}
		});
		
		registerButton = (CustomFontBrandedButton) rootView.findViewById(R.id.login_register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				app.subscribePushChannel("User_Navigated_Register");
				openRegistration();
			}
		});
		
        laterButton = (CustomFontBrandedButton) rootView.findViewById(R.id.login_later_button);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                app.subscribePushChannel("User_Navigated_SignInLater");
                Intent slideIntent = new Intent(getActivity(), BenefitsActivity.class);
                // The result for request code 7 goes to the host activity, not to this fragment.
                getActivity().startActivityForResult(slideIntent, 7);
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        forgotButton = (CustomFontBrandedButton) rootView.findViewById(R.id.login_forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app.subscribePushChannel("User_Navigated_ForgotPassword");
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        privacyButton = (TextView) rootView.findViewById(R.id.login_privacy_button);
        // The underline flag is ORed into the existing paint flags, so flags already set by the
        // layout are kept.
        privacyButton.setPaintFlags(privacyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the label colour as tap feedback. styleButtons later resets it, which
                // happens when the no-internet dialog is cancelled.
                if (brandId == 6) {
                    privacyButton.setTextColor(0xFF282828);
                } else {
                    privacyButton.setTextColor(0xFFCCCCCC);
                }

                openPrivacy();
            }
        });

        styleButtons();

        // Runs after the first layout pass, when sizes and positions are known. It then removes
        // itself so later layouts don't record the positions again. removeOnGlobalLayoutListener
        // exists only from API 16, so the older removeGlobalOnLayoutListener name is used on API
        // 15 and below.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The positions must be captured before applyStartTypeLayout moves the logo in
                // start type 3; otherwise logoStartY would hold the moved position instead of the
                // inflated one.
                captureLogoPositions();
                applyStartTypeLayout();

                if(getActivity() instanceof LayoutListener) {
                    ((LayoutListener)getActivity()).onLayoutComplete();
                }

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

		return rootView;
	}

    /**
     * A null argument leaves that field untouched. setText also fires the text watchers, which
     * store the same non-empty value again.
     */
    private void setCredentials(String email, String password) {
        if(email != null) {
            this.email = email;
            emailEntry.setText(email);
        }

        if(password != null) {
            this.password = password;
            passwordEntry.setText(password);
        }
    }

    /**
     * Called when either entry reports that it was deactivated. Both states are worked out again
     * from the stored text, so a field with content stays highlighted and an empty one does not.
     */
    private void updateActivatedStates() {
        if (email != null && email.length() > 0) {
            emailEntry.setActivated(true);
        } else {
            emailEntry.setActivated(false);
        }

        if (password != null && password.length() > 0) {
            passwordEntry.setActivated(true);
        } else {
            passwordEntry.setActivated(false);
        }
    }

    /**
     * The sign-in button gets both brand colour pairs, while the other three buttons pass 0 as the
     * first colour and a brand colour as the second. Calling this again also resets the privacy
     * label colour that a tap changed.
     */
    private void styleButtons() {
        signInButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
        signInButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
        registerButton.setPressedColors(0, MoparApp.brandPressedColor);
        registerButton.setNormalColors(0, MoparApp.brandMainColor);
        laterButton.setPressedColors(0, MoparApp.brandPressedColor);
        laterButton.setNormalColors(0, MoparApp.brandMainColor);
        forgotButton.setPressedColors(0, MoparApp.brandPressedColor);
        forgotButton.setNormalColors(0, MoparApp.brandMainColor);

        // Brand 6 gets a dark-text variant: a half-transparent white behind the hint, black hint
        // text, a black check box tint and a black privacy label.
        if (brandId == 6) {
            rootView.findViewById(R.id.login_hint_background).setBackgroundColor(0x7FFFFFFF);
            ((TextView) rootView.findViewById(R.id.login_hint)).setTextColor(0xFF000000);
            rememberMeCheckBox.setCheckBoxTint(0xFF000000);
            privacyButton.setTextColor(0xFF000000);
        } else {
            privacyButton.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * logoEndY centres the logo in the space above the form container. For example, a container
     * top of 900 and a logo height of 300 give round((900 - 300) / 2) = 300. With a title bar
     * height of 56 px, titleBarBottomY is then 356.
     */
    private void captureLogoPositions() {
        logoStartY = logo.getTop();
        logoEndY = Math.round((viewContainer.getTop() - logo.getHeight()) / 2f);
        titleBarBottomY = logoEndY + getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
    }

    /**
     * Type 1 hides the title bar and makes the logo and form transparent while they keep their
     * space, so the alpha animators can fade them in. Type 2 does the same, but sets the form to
     * GONE, so it takes no space and an alpha change alone does not show it. Type 3 shows
     * everything at once below a visible title bar.
     */
    private void applyStartTypeLayout() {
        if(startType == 1) {
            titleBar.setVisibility(View.GONE);
            logo.setAlpha(0f);
            viewContainer.setAlpha(0f);
        } else if(startType == 2) {
            titleBar.setVisibility(View.GONE);
            logo.setAlpha(0f);
            viewContainer.setVisibility(View.GONE);
        } else if(startType == 3) {
            titleBar.setAlpha(1f);
            logo.setAlpha(1f);
            viewContainer.setAlpha(1f);

            // In type 3 the title bar's left button leaves this screen for MainAct and finishes
            // the host activity, so back does not return to the splash.
            View leftButton = rootView.findViewById(R.id.title_bar_left_text_button);

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent launchMainIntent = new Intent(getActivity(), MainAct.class);
                    getActivity().startActivity(launchMainIntent);
                    getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    getActivity().finish();
                }
            });

            // setY places the logo absolutely, at logoEndY plus the title bar height recorded just
            // before.
            logo.setY(titleBarBottomY);

            // Brands 9 and 1 get the same 0.85 scale that logoScaleXAnimator and
            // logoScaleYAnimator end at, so the static type 3 layout matches the animated end
            // state.
            if(brandId == 9 || brandId == 1) {
                logo.setScaleX(0.85f);
                logo.setScaleY(0.85f);
            }

            // The cast needs the container's parent to be a FrameLayout. Setting the params again
            // asks for a new layout with the changed bottom margin.
            FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) viewContainer.getLayoutParams();
            viewParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sign_in_view_post_margin);
            viewContainer.setLayoutParams(viewParams);

            laterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns silently unless both fields hold text. The inputs are disabled here and enabled
     * again only by the confirm button of an error dialog; on success they stay disabled while the
     * screen changes. The network calls run on a new thread so the main thread is not blocked.
     */
    private void attemptSignIn() {
        if(email != null && password != null) {
            // show a status dialog
            if(isAdded() && !getActivity().isFinishing()) {
                ((SplashAct) getActivity()).showLoadingSpinner();
            }

            signInButton.setEnabled(false);
            emailEntry.setEnabled(false);
            passwordEntry.setEnabled(false);

            Thread authenticationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Posts work back to the main thread, because the views may only be changed
                    // there.
                    Handler userHandler = new Handler(Looper.getMainLooper());

                    // authenticate
                    AuthService.authenticate(email, password);

                    if(MoparApp.serviceClient != null && MoparApp.serviceClient.valid) {
                        // an email login is resolved to the user id, any other login is used as the id directly
                        boolean validEmail = CommonUtils.isValidEmail(email);
                        String userUid;

                        if(validEmail) {
                            userUid = OwnersApi.getUserId(email);
                        } else {
                            userUid = email;
                        }

                        // A null user id, or a profile that is missing or has a different uid
                        // (compared case-insensitively), counts as a server error, not as wrong
                        // credentials.
                        if(userUid != null) {
                            final UserSession userProfile = OwnersApi.getUserProfile(userUid);
                            if(userProfile != null && userProfile.uid.equalsIgnoreCase(userUid)) {
                                // save login session info
                                if (rememberMeCheckBox.isChecked()) {
                                    // Only a successful, remembered sign-in writes last_user,
                                    // which the restore step in onCreateView reads on the next
                                    // launch.
                                    app.setBooleanPreference("remember_me", true);
                                    app.setStringPreference("last_user", email);

                                    // save the id and password to the account manager
                                    try {
                                        boolean accountFound = false;
                                        final AccountManager manager = AccountManager.get(getActivity());
                                        final Account[] accounts = manager.getAccountsByType(app.getPackageName());

                                        // If an account with this name exists, it is registered
                                        // again only when its decrypted password differs from the
                                        // new one, so an unchanged password leaves the account as
                                        // it is. Any AccountManager or decryption exception is
                                        // ignored and sign-in goes on.
                                        for(final Account saveAccount : accounts) {
                                            if(email.equals(saveAccount.name)){
                                                final String storedPassword = AccountHelper.decryptWithStoredKey(app, manager.getPassword(saveAccount));

                                                if(!password.equals(storedPassword)) {
                                                    // update the saved password
                                                    AccountHelper.removeAccountAndReregister(app, saveAccount, email, password, userHandler);
                                                }

                                                accountFound = true;
                                                break;
                                            }
                                        }

                                        if(!accountFound) {
                                            // save a new account
                                            AccountHelper.registerAccount(app, email, password);
                                        }
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                } else {
                                    // When the user is not remembered, the password is dropped, so
                                    // app.login below gets null. The entries are cleared on the
                                    // main thread through the handler, and their text watchers
                                    // then also store null.
                                    app.setBooleanPreference("remember_me", false);
                                    password = null;

                                    // clear the entry fields on the main thread
                                    userHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            emailEntry.setText("");
                                            emailEntry.setActivated(false);
                                            passwordEntry.setText("");
                                            passwordEntry.setActivated(false);
                                        }
                                    });
                                }

                                // getLoginSession() is called right after this, so it depends on
                                // login having set up the session from userProfile.
                                app.login(userProfile, password, validEmail);
                                MoparApp.userEverLoggedIn = true;

                                app.setBooleanPreference("user_ever_logged_in", true);

                                ArrayList<VehicleInfo> userVehicles = OwnersApi.getUserVehicles(app, app.getLoginSession().uid);

                                // user_known_<uid> is set to true only when the vehicle lookup
                                // returns a list, even an empty one; a null result leaves the flag
                                // as it was.
                                app.getBooleanPreference("user_known_" + app.getLoginSession().uid, false);

                                // the user is known once the vehicle lookup has returned a list
                                if(userVehicles != null) {
                                    app.setBooleanPreference("user_known_" + app.getLoginSession().uid, true);
                                }

                                // if the user has vehicles linked to their account take them to that screen. Otherwise, continue on.
                                if (userVehicles != null && userVehicles.size() > 0) {
                                    // The activity is read once into a local, so a fragment
                                    // detached during the network calls skips navigation instead
                                    // of failing.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        Intent slideIntent = new Intent(activity, FoundVehiclesActivity.class);
                                        activity.startActivityForResult(slideIntent, 7);
                                        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
                                    }
                                } else if (isAdded() && !getActivity().isFinishing()) {
                                    ((SplashAct) getActivity()).openNextScreen(null);
                                }
                            } else {
                                // server error
                                showServerError();
                            }
                        } else {
                            // server error
                            showServerError();
                        }
                    } else if(MoparApp.serviceClient != null && !MoparApp.serviceClient.valid) {
                        // wrong credentials
                        userHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showWrongCredentials();
                            }
                        });
                    } else {
                        // server error
                        showServerError();
                    }

                    // Posted last on the same main-thread handler, so it runs after the
                    // wrong-credentials dialog posted above has been shown, and the spinner is
                    // hidden on every outcome.
                    userHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded() && !getActivity().isFinishing()) {
                                ((SplashAct) getActivity()).hideLoadingSpinner();
                            }
                        }
                    });
                }
            });
            authenticationThread.start();
        }
    }

    /**
     * Each factory returns a new, unstarted animator on views found in onCreateView; the host puts
     * them together and starts them.
     */
    public ObjectAnimator fadeInAnimator() {
        return ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f);
    }

    public ObjectAnimator fadeOutAnimator() {
        return ObjectAnimator.ofFloat(logo, "alpha", 1f, 0f);
    }

    /**
     * Moves the logo from its inflated top to the centred position computed in
     * captureLogoPositions, so it must be built after the first layout.
     */
    public ObjectAnimator logoUpAnimator() {
        return ObjectAnimator.ofFloat(logo, "y", logoStartY, logoEndY);
    }

    /**
     * Both scale factories end at 0.85, the same factor that start type 3 applies without
     * animation for brands 9 and 1.
     */
    public ObjectAnimator logoScaleXAnimator() {
        return ObjectAnimator.ofFloat(logo, "scaleX", 1f, 0.85f);
    }

    public ObjectAnimator logoScaleYAnimator() {
        return ObjectAnimator.ofFloat(logo, "scaleY", 1f, 0.85f);
    }

    /**
     * These fade only the title bar's alpha. In start types 1 and 2 its visibility is GONE, and
     * changing alpha does not make it visible.
     */
    public ObjectAnimator reconnectInAnimator() {
        return ObjectAnimator.ofFloat(titleBar, "alpha", 0f, 1f);
    }

    public ObjectAnimator reconnectOutAnimator() {
        return ObjectAnimator.ofFloat(titleBar, "alpha", 1f, 0f);
    }

    /**
     * Despite the names, these change only the form container's alpha, not its position.
     */
    public ObjectAnimator bottomContainerUpAnimator() {
        return ObjectAnimator.ofFloat(viewContainer, "alpha", 0f, 1f);
    }

    public ObjectAnimator bottomContainerDownAnimator() {
        return ObjectAnimator.ofFloat(viewContainer, "alpha", 1f, 0f);
    }

    /**
     * Call only after the first layout; before that logoEndY is still 0.
     */
    public void prepareFadeIn() {
        // Jumps the logo to the end position used by logoUpAnimator.
        logo.setY(logoEndY);
    }

    /**
     * A host activity that implements this is called once, from the first global layout, after the
     * logo positions are captured and the start-type layout is applied.
     */
    public interface LayoutListener {

        void onLayoutComplete();
    }

    /**
     * Without a network connection a no-internet dialog is shown. Retry calls this again, so the
     * connection is checked once more, and cancel runs styleButtons to undo the tap colour on the
     * privacy label. With a connection, PrivacyActivity opens with a slide transition.
     */
    private void openPrivacy() {
        if(!CommonUtils.isNetworkAvailable(app)) {
            CommonUtils.showNoInternetDialog(getActivity(), new CommonUtils.DialogCallback() {
                @Override
                public void onCancel() {
                    styleButtons();
                }

                @Override
                public void onConfirm() {
                    // not needed
                }

                @Override
                public void onRetry() {
                    openPrivacy();
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), PrivacyActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * The same network gate as openPrivacy: retry calls this again, and cancel reapplies the
     * button colours.
     */
    private void openRegistration() {
        // If we don't have a connection, no point in continuing
        if(!CommonUtils.isNetworkAvailable(app)) {
            CommonUtils.showNoInternetDialog(getActivity(), new CommonUtils.DialogCallback() {
                @Override
                public void onCancel() {
                    styleButtons();
                }

                @Override
                public void onConfirm() {
                    // not needed
                }

                @Override
                public void onRetry() {
                    openRegistration();
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), UnifiedRegistrationActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * May be called from the sign-in thread, so the strings are read first and the dialog is shown
     * through runOnUiThread. A detached fragment or a finishing activity gets no dialog.
     * Confirming hides the spinner and enables the inputs again, which is the only way back to a
     * usable form after this error.
     */
    private void showServerError() {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        final String title = activity.getString(R.string.AppAlert_Alert_Content_General_ServerError);
        final String message = activity.getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain);
        final String okText = activity.getString(android.R.string.ok);

        if(isAdded() && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showNativeDialog(title, message, null, okText, getActivity(), new CommonUtils.DialogCallback() {
                        @Override
                        public void onRetry() {
                            // not needed
                        }

                        @Override
                        public void onCancel() {
                            // not needed
                        }

                        @Override
                        public void onConfirm() {
                            if (isAdded() && !getActivity().isFinishing()) {
                                ((SplashAct) getActivity()).hideLoadingSpinner();
                            }

                            signInButton.setEnabled(true);
                            emailEntry.setEnabled(true);
                            passwordEntry.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the dialog directly, so it must run on the main thread; the sign-in thread reaches it
     * only through the main-looper handler. Confirming reports a push-channel event, hides the
     * spinner and enables the inputs again for another try.
     */
    private void showWrongCredentials() {
        CommonUtils.showNativeDialog(getString(R.string.Log_In_Log_In_Wrong_Credentials_Title),
                getString(R.string.Log_In_Log_In_Wrong_Credentials_Body), null,
                getString(android.R.string.ok), getActivity(), new CommonUtils.DialogCallback() {
                    @Override
                    public void onRetry() {
                        // not needed
                    }

                    @Override
                    public void onCancel() {
                        // not needed
                    }

                    @Override
                    public void onConfirm() {
                        // track that the user has entered an incorrect password
                        app.subscribePushChannel("User_Navigated_IncorrectPassword");

                        if(isAdded() && !getActivity().isFinishing()) {
                            ((SplashAct) getActivity()).hideLoadingSpinner();
                        }

                        signInButton.setEnabled(true);
                        emailEntry.setEnabled(true);
                        passwordEntry.setEnabled(true);
                    }
                });
    }
}
