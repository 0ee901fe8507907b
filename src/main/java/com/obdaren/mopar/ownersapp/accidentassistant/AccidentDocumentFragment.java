/*
 * Assembles the document-an-accident screen from five section child fragments stacked in
 * fragmentLayout, and switches them all together between a view mode and an edit mode held in the
 * editing flag. The sections list is built once in createSectionFragments, and setSectionsEditing,
 * deleteAllSections and discardEdits all iterate it, so it must exist before any of them runs. For
 * that reason onCreateView sets up the toolbar, the button and the sections before it applies the
 * mode. In view mode the utility button emails a report and the toolbar title forwards save state
 * to the parent. In edit mode the button asks to clear every section and the title cancels
 * editing.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.profile.CoachMarks;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class AccidentDocumentFragment extends ParentForwardingFragment {
    private View rootView;
    /**
     * Fragment registered by the most recent launchIntentForResult call; only one is held at a
     * time, so a newer launch replaces an older listener.
     */
    private android.support.v4.app.Fragment resultListener;
    private VehiclesInvolvedFragment summaryFragment;
    private PeopleInvolvedFragment photosFragment;
    private AccidentLocationFragment locationFragment;
    private AccidentPhotosFragment reportFragment;
    private WhatHappenedFragment attachmentsFragment;
    private AccidentBannerController toolbar;
    private SolidButton actionButton;
    /**
     * Holds the same five fragments as the fields above, in the order they are added to the
     * layout; every mode change, clear and discard walks this list.
     */
    private List<Editable2> sections;
    private boolean editing = false;
    /**
     * Instance flag, so a second onCreateView on the same fragment object reuses the existing
     * children instead of adding five more to the layout.
     */
    private boolean sectionsInitialized = false;
    CoachMarks documentController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.aa_document_accident_fragment, container, false);
        documentController = CoachMarks.getInstance(MoparApp.getInstance(), (MainAct)getActivity());
        setupToolbar();
        setupUtilityButton();
        // Order matters: setSectionsEditing iterates sections, and updateButtonsForMode relies on
        // toolbar and actionButton, which are set up just above.
        createSectionFragments();
        setSectionsEditing();
        updateButtonsForMode();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the coach mark check to the view's message queue, so it runs after
        // onResume has returned rather than during it.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (documentController.shouldShowDocumentAccident()) {
                    documentController.showDocumentAccident();
                }
            }
        });

    }

    private void setupToolbar() {
        toolbar = new AccidentBannerController((MainAct) getActivity());
        toolbar.showBackButton();
        toolbar.showSubtitle(R.string.Accident_Assistant_Document_An_Accident_Edit_Button);
        toolbar.showStatus(R.string.Accident_Assistant_General_Document_An_Accident_Title);
        // The subtitle reads Edit in view mode and Done in edit mode, so this one handler both
        // enters and leaves editing.
        toolbar.setSubtitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditing();
            }
        });
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While editing, the title reads Cancel, so a click leaves edit mode; otherwise a
                // null bundle goes to forwardSaveState, which discards edits first.
                if (editing) {
                    toggleEditing();
                }
                else {
                    forwardSaveState(null);
                }
            }
        };
        toolbar.setTitleClickListener(actionListener);
    }

    private void setupUtilityButton() {
        actionButton = (SolidButton) rootView.findViewById(R.id.utilityButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button with two roles chosen by mode: Clear asks for confirmation, and Email
                // subscribes the push channel before building and sending the report.
                if (editing) {
                    confirmDelete();
                } else {
                    ((MoparApp) getActivity().getApplication()).subscribePushChannel("User_AccidentReport_Sent");
                    emailAccidentReport();
                }
            }
        });
    }

    private void createSectionFragments() {
        if (!sectionsInitialized) {
            android.support.v4.app.FragmentManager manager = getChildFragmentManager();

            // create the section fragments and add them all to the fragment layout
            summaryFragment = new VehiclesInvolvedFragment();
            photosFragment = new PeopleInvolvedFragment();
            locationFragment = new AccidentLocationFragment();
            reportFragment = new AccidentPhotosFragment();
            attachmentsFragment = new WhatHappenedFragment();

            sections = new ArrayList<>();

            sections.add(summaryFragment);
            sections.add(photosFragment);
            sections.add(locationFragment);
            sections.add(reportFragment);
            sections.add(attachmentsFragment);

            android.support.v4.app.FragmentTransaction t = manager.beginTransaction();
            t.add(R.id.fragmentLayout, summaryFragment);
            t.add(R.id.fragmentLayout, photosFragment);
            t.add(R.id.fragmentLayout, locationFragment);
            t.add(R.id.fragmentLayout, reportFragment);
            t.add(R.id.fragmentLayout, attachmentsFragment);
            t.commit();

            sectionsInitialized = true;
        }
    }

    /**
     * Request codes other than the two below get the default handling; for those two, the result
     * is dropped when no listener has been registered.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // results for these requests go back to the fragment that launched them
        if (1888 != request && 1889 != request) {
            super.onActivityResult(request, result, data);
        } else if (resultListener != null)
            resultListener.onActivityResult(request, result, data);
    }

    @Override
    public void launchIntentForResult(Intent intent, int request, android.support.v4.app.Fragment listener) {
        resultListener = listener;
        // The listener is stored before the request starts on the parent fragment, so
        // onActivityResult can hand the matching result back to it.
        getParentFragment().startActivityForResult(intent, request);
    }

    /**
     * Sections are switched before the buttons are relabelled; leaving edit mode (editing now
     * false) also clears removal marks through discardEdits.
     */
    private void toggleEditing() {
        editing = !editing;
        setSectionsEditing();
        updateButtonsForMode();
        if (!editing)
            discardEdits();
    }

    private void setSectionsEditing() {
        for (Editable2 section : sections)
            section.setEditing(editing);
    }

    private void updateButtonsForMode() {
        Resources resources = getResources();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.fragmentLayout);

        // Edit mode relabels the button Clear, the subtitle Done and the title Cancel, with the
        // rgb222 background and divider_k40; view mode restores the Email label and icon, the Edit
        // subtitle, the back button, a transparent background and divider_rgb102.
        if (editing) {
            String clear = resources.getString(R.string.Accident_Assistant_Document_An_Accident_Clear_Button_Title);
            String done = resources.getString(R.string.Accident_Assistant_Document_An_Accident_Done_Button);
            String cancel = resources.getString(R.string.Accident_Assistant_Document_An_Accident_Cancel);
            int backColor = resources.getColor(R.color.rgb222);
            actionButton.setText(clear);
            actionButton.setIconResource(-1);
            toolbar.showSubtitle(done);
            toolbar.showTitle(cancel);
            rootView.setBackgroundColor(backColor);
            layout.setDividerDrawable(resources.getDrawable(R.drawable.divider_k40));
        }
        else {
            String email = resources.getString(R.string.Accident_Assistant_Document_An_Accident_Email_Button_Title);
            String edit = resources.getString(R.string.Accident_Assistant_Document_An_Accident_Edit_Button);
            int backColor = resources.getColor(android.R.color.transparent);
            actionButton.setText(email);
            actionButton.setIconResource(R.drawable.icon_30_email);
            toolbar.showSubtitle(edit);
            toolbar.showBackButton();
            rootView.setBackgroundColor(backColor);
            layout.setDividerDrawable(resources.getDrawable(R.drawable.divider_rgb102));
        }
    }

    private void confirmDelete() {
        CommonUtils.DialogCallback callback = new CommonUtils.DialogCallback() {
            @Override
            public void onRetry() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                deleteAllSections();
            }
        };

        // Only the confirm choice acts, by clearing all sections; the cancel and retry callbacks
        // are empty.
        CommonUtils.showMoparDialog(getString(R.string.Accident_Assistant_Document_An_Accident_Delete_Confirm), null, getString(R.string.Accident_Assistant_Document_An_Accident_Delete_No), getString(R.string.Accident_Assistant_Document_An_Accident_Delete_Yes), getActivity(), callback);
    }

    private void deleteAllSections() {
        // Reached only from the Clear button, so editing is true here. markRemoved runs on every
        // section, then toggleEditing returns to view mode, which in turn calls discardEdits.
        for (Editable2 section : sections)
            section.markRemoved();
        toggleEditing();
    }

    private void discardEdits() {
        for (Editable2 section : sections)
            section.unmarkRemoved();

        // The photo count is recomputed from PhotoStorage after every section has been unmarked.
        PhotoStorage.refreshPhotoCount(getActivity());
    }

    private void emailAccidentReport() {
        ArrayList<Uri> attachments = new ArrayList<>();
        String subject = getString(R.string.Accident_Assistant_Document_An_Accident_Email_Subject);
        // buildReport receives the empty attachments list, and the same list is passed to
        // sendEmail, so any Uris it adds are sent with the report.
        String report = AccidentReportBuilder.buildReport(getActivity(), attachments);
        CommonUtils.sendEmail(getActivity(), "", subject, report, attachments);
    }

    @Override
    public void forwardSaveState(Bundle bundle) {
        // Edits are discarded before the parent is asked to save, so removal marks on the sections
        // are cleared before the state is forwarded.
        discardEdits();
        super.forwardSaveState(bundle);
    }

}
