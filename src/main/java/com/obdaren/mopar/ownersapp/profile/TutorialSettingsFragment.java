/*
 * A settings screen with one button that makes every tutorial show again. onCreate records whether
 * all five tutorial preferences are already true, and onCreateView sets the title bar and
 * brand-colours the reset button. When everything is already reset, onViewCreated disables the
 * button and shows the success dialog straight away. A click sets the walkthrough flag, calls
 * CoachMarks.resetMarks and shows the same dialog, whose confirm fires MainAct's menu button.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.vehicleinfo.ram.R;

public class TutorialSettingsFragment extends Fragment {

    CoachMarks tutorial;
    CustomFontBrandedButton resetButton;
    boolean tutorialsReset;
    MoparApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MoparApp.getInstance();
        tutorial = CoachMarks.getInstance(app, (MainAct) getActivity());
        // Every flag defaults to true when unset, so a fresh install counts as already reset. A
        // single false flag, such as a walkthrough already seen, leaves the button enabled.
        tutorialsReset = app.getBooleanPreference("show_walkthrough", true)
                && app.getBooleanPreference("show_coachs_marks_main_menu", true)
                && app.getBooleanPreference("show_coachs_marks_accident_assistant", true)
                && app.getBooleanPreference("show_coachs_marks_document_accident", true)
                && app.getBooleanPreference("show_coachs_marks_reference_bookmark", true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is set before inflation, which requires getActivity() to be a MainAct at
        // this point.
        showTutorialMenu();
        View v = inflater.inflate(R.layout.tutorial_settings_fragment, container, false);

        resetButton = (CustomFontBrandedButton) v.findViewById(R.id.tutorial_settings_button);
        // The pressed pair is stored first, then setNormalColors repaints with the normal pair;
        // the pressed pair shows only during a touch.
        resetButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
        resetButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only show_walkthrough is written here; the other four flags are not touched by
                // this class.
                app.setBooleanPreference("show_walkthrough", true);
                tutorial.resetMarks();
                showResetSuccessDialog();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every tutorial is already set to show again, so there is nothing left to reset.
        if (tutorialsReset) {
            resetButton.setEnabled(false);
            // tutorialsReset is computed only in onCreate, so a reset made by a click is not
            // reflected here until the fragment is created again.
            showResetSuccessDialog();
        }
    }

    private void showResetSuccessDialog() {
        CommonUtils.showMoparDialog(app.getResources().getString(R.string.Tutorial_Settings_Reset_Tutorials_Success_Body), null, null, app.getResources().getString(R.string.Tutorial_Settings_Reset_Tutorials_Success_Ok), getActivity(),
                new CommonUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        ((MainAct) getActivity()).titleBarMenuButton.callOnClick();
                    }

                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void showTutorialMenu() {
        MainAct mainActivity = ((MainAct) getActivity());
        mainActivity.titleBarTitle.setVisibility(View.VISIBLE);
        mainActivity.titleBarTitle.setText(R.string.Main_Menu_Menu_Items_Tutorial_Settings);
        mainActivity.titleBarRightButton.setVisibility(View.GONE);
        mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TutorialSettingsFragment.class.getName(), "onDestroy");
    }
}
