/*
 * Collects insurance details and an optional card photo, and saves them as one record. When the
 * "isComponent" argument is true it is an embedded form with its own save button; otherwise Save
 * and Cancel sit in MainAct's title bar. An "_id" argument loads that stored record for editing.
 * Two URIs track the photo: savedPhotoUri is the file the stored record points to, and photoUri is
 * the one shown now; a photoUri that differs from savedPhotoUri is an unsaved import and is
 * deleted when replaced, removed or cancelled. Every text change re-runs updateSaveState, so
 * saving stays off until some field or a photo is present.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.vehicleinfo.ram.R;

public class AccidentInsuranceFragment extends ParentForwardingFragment implements Validatable
{
	/**
	 * Created only in standalone mode and left null in component mode, which is why
	 * updateSaveState checks isComponent before using it.
	 */
	AccidentBannerController bannerController;
	
	boolean isComponent;
	MoparApp app;
	
	View photoButton;
	View cardLayout;
	ThumbnailView cardThumbnail;
	
	EditText nameBox;
	EditText addressBox;
	EditText address2Box;
	EditText cityBox;
	EditText stateBox;
	EditText zipBox;
	EditText policyNumberBox;
	EditText startDateBox;
	EditText endDateBox;
	EditText carInfoBox;
	EditText vinBox;
	
	View saveButton;
	
	Uri photoUri;
	
	/**
	 * Photo URI held by the stored record being edited, or null for a new record. photoUri is
	 * compared against it before any delete, so the stored file survives until a save replaces it.
	 */
	Uri savedPhotoUri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.app = (MoparApp) getHostActivity().getApplication();
		
		Bundle args = getArguments();
		// Missing arguments or a missing key both mean standalone mode.
		this.isComponent = null != args && args.containsKey("isComponent") && args.getBoolean("isComponent");
		
		View root;
		
		if(isComponent)
		{
			root = inflater.inflate(R.layout.aa_add_insurance_component_fragment, container, false);
		}
		else
		{
			root = inflater.inflate(R.layout.aa_add_insurance_fragment, container, false);
		}
		
		// Must run before the updateSaveState calls below, which read bannerController in
		// standalone mode.
		if(!isComponent)
		{
			setupTopBar();
		}
		
		
		this.photoButton = root.findViewById(R.id.photoButton);
		this.cardLayout = root.findViewById(R.id.cardLayout);
		this.cardThumbnail = (ThumbnailView) root.findViewById(R.id.cardThumbnail);
		
		this.nameBox = (EditText) root.findViewById(R.id.nameBox);
		this.addressBox = (EditText) root.findViewById(R.id.addressBox);
		this.address2Box = (EditText) root.findViewById(R.id.address2Box);
		this.cityBox = (EditText) root.findViewById(R.id.cityBox);
		this.stateBox = (EditText) root.findViewById(R.id.stateBox);
		this.zipBox = (EditText) root.findViewById(R.id.zipBox);
		this.policyNumberBox = (EditText) root.findViewById(R.id.policyNumberBox);
		this.startDateBox = (EditText) root.findViewById(R.id.startDateBox);
		this.endDateBox = (EditText) root.findViewById(R.id.endDateBox);
		this.carInfoBox = (EditText) root.findViewById(R.id.carInfoBox);
		this.vinBox = (EditText) root.findViewById(R.id.vinBox);
		
		this.saveButton = root.findViewById(R.id.saveButton);
		
		
		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickPhoto();
			}
		});
		
		// In standalone mode the layout's save button gets no listener. Saving goes through the
		// title bar subtitle instead, and that path does not subscribe the push channel.
		if(isComponent)
		{
			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.subscribePushChannel("User_Insurance_Saved");
					saveInsurance();
				}
			});
		}
		
		// One watcher is shared by all eleven fields; it only checks again whether anything can be
		// saved.
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				updateSaveState();
			}
		};
		
		nameBox.addTextChangedListener(textWatcher);
		addressBox.addTextChangedListener(textWatcher);
		address2Box.addTextChangedListener(textWatcher);
		cityBox.addTextChangedListener(textWatcher);
		stateBox.addTextChangedListener(textWatcher);
		zipBox.addTextChangedListener(textWatcher);
		policyNumberBox.addTextChangedListener(textWatcher);
		startDateBox.addTextChangedListener(textWatcher);
		endDateBox.addTextChangedListener(textWatcher);
		carInfoBox.addTextChangedListener(textWatcher);
		vinBox.addTextChangedListener(textWatcher);
		
		cardThumbnail.setRemoveButtonClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A photo that came from the stored record is only unlinked here. saveInsurance
				// deletes its file once the edit is saved, so cancelling keeps it.
				if(null != photoUri)
				{
					if(!photoUri.equals(savedPhotoUri))
					{
						PhotoStorage.deletePhoto(getHostActivity(), photoUri);
					}
					
					photoUri = null;
					updateSaveState();
					cardLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Editing mode. Both URIs start equal, so the record's photo is not deleted unless it is
		// replaced or removed and the edit is then saved. Each setText fires the text watcher, and
		// the final updateSaveState call covers a record that has only a photo.
		if(null != args && args.containsKey("_id"))
		{
			ConProvInsurance conProv = ConProvInsurance.getInstance(getHostActivity());
			int editingId = args.getInt("_id");
			InsuranceRecord NoobInsuranceRecord = conProv.getInsurance(editingId);
			
			savedPhotoUri = NoobInsuranceRecord.photoUri;
			photoUri = NoobInsuranceRecord.photoUri;
			nameBox.setText(NoobInsuranceRecord.name);
			addressBox.setText(NoobInsuranceRecord.address);
			address2Box.setText(NoobInsuranceRecord.address2);
			cityBox.setText(NoobInsuranceRecord.city);
			stateBox.setText(NoobInsuranceRecord.state);
			zipBox.setText(NoobInsuranceRecord.zip);
			policyNumberBox.setText(NoobInsuranceRecord.policyNumber);
			startDateBox.setText(NoobInsuranceRecord.startDate);
			endDateBox.setText(NoobInsuranceRecord.endDate);
			carInfoBox.setText(NoobInsuranceRecord.carInfo);
			vinBox.setText(NoobInsuranceRecord.vin);
			
			if(null != NoobInsuranceRecord.photoUri)
			{
				ThumbnailLoader.load(getHostActivity(), NoobInsuranceRecord.photoUri, new ThumbnailLoader.BitmapCallback()
				{
					@Override
					public void onBitmap(Bitmap bitmap)
					{
						if(null == bitmap)
						{
							cardLayout.setVisibility(View.GONE);
						}
						else
						{
							cardThumbnail.showBitmap(bitmap, true);
						}
					}
				});
				
				// The card is shown at once; the callback hides it again if no bitmap can be made
				// from the stored URI.
				cardLayout.setVisibility(View.VISIBLE);
			}
			
		}
		
		updateSaveState();
		
		return root;
	}
	
	private void setupTopBar()
	{
		this.bannerController = new AccidentBannerController((MainAct)getHostActivity());
		
		// The title slot acts as Cancel and the subtitle slot as Save.
		bannerController.showTitle(R.string.Accident_Assistant_Document_An_Accident_Cancel);
		bannerController.showSubtitle(R.string.Accident_Assistant_Document_An_Accident_Save);
		bannerController.showStatus(R.string.Accident_Assistant_Insurance_Add_Title);
		
		bannerController.setTitleClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isValid deletes an unsaved imported photo and forwards the save state, so it
				// serves as the cancel action; its true result is ignored here.
				isValid();
			}
		});
		
		bannerController.setSubtitleClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveInsurance();
			}
		});
	}
	
	/**
	 * Request code matched by the case in onActivityResult; any other code goes to the superclass.
	 */
	private static final int PICK_PHOTO_ACTIVITY = 1889;
	
	private void pickPhoto() 
	{
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        launchIntentForResult(intent, PICK_PHOTO_ACTIVITY, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case PICK_PHOTO_ACTIVITY:
				// A cancelled picker or an empty result leaves the current photo as it was.
				if(Activity.RESULT_OK == resultCode && null != data)
				{
					Uri importedUri = PhotoStorage.importPhoto(getHostActivity(), data);
					
					if(null == importedUri)
					{
						CommonUtils.showMoparDialog(
								"Unable to add photo",
								"Sorry, we were unable to add that file to your accident report. Please try another.", 
								null, 
								"OK", 
								getHostActivity(), 
								null);
					}
					else
					{
						// Deletes the previous unsaved import before switching. For example,
						// picking twice before saving deletes the first imported file, while a
						// record's saved photo stays until a save.
						if(null != photoUri && !photoUri.equals(savedPhotoUri))
						{	
							PhotoStorage.deletePhoto(getHostActivity(), photoUri);
						}
						
						photoUri = importedUri;
						loadPhotoThumbnail();
						updateSaveState();
					}
				}
				break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Shows the card only when a bitmap is produced; a null bitmap hides it.
	 */
	private void loadPhotoThumbnail()
	{
		ThumbnailLoader.load(getHostActivity(), photoUri, new ThumbnailLoader.BitmapCallback()
		{
			@Override
			public void onBitmap(Bitmap bitmap)
			{
				if(null != bitmap)
				{
					cardLayout.setVisibility(View.VISIBLE);
					cardThumbnail.showBitmap(bitmap, true);
				}
				else
				{
					cardLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void saveInsurance()
	{
		String name = nameBox.getText().toString();
		String address = addressBox.getText().toString();
		String address2 = address2Box.getText().toString();
		String city = cityBox.getText().toString();
		String state = stateBox.getText().toString();
		String zip = zipBox.getText().toString();
		String policy = policyNumberBox.getText().toString();
		String startDate = startDateBox.getText().toString();
		String endDate = endDateBox.getText().toString();
		String vehicleInfo = carInfoBox.getText().toString();
		String vin = vinBox.getText().toString();
		
		// With every field empty and no photo, nothing is written and the save state is not
		// forwarded.
		if(hasAnyInput())
		{
			Bundle args = getArguments();
			boolean editing = null != args && args.containsKey("_id");
			// -1 marks a new record; otherwise the id comes from the "_id" argument.
			int editingId = editing ? args.getInt("_id") : -1;
			
			ConProvInsurance conProv = ConProvInsurance.getInstance(getHostActivity());
			
			InsuranceRecord insurance = new InsuranceRecord();
			insurance.name = name;
			insurance.address = address;
			insurance.address2 = address2;
			insurance.city = city;
			insurance.state = state;
			insurance.zip = zip;
			insurance.policyNumber = policy;
			insurance.startDate = startDate;
			insurance.endDate = endDate;
			insurance.carInfo = vehicleInfo;
			insurance.vin = vin;
			insurance.photoUri = photoUri;
			
			// An edit is stored by deleting the old record and inserting the whole new one. The
			// saved photo file is deleted only when the record had one and it was removed or
			// replaced: saved A with current null or B deletes A, while saved A with current A
			// keeps it.
			if(-1 != editingId)
			{
				conProv.deleteInsurance(editingId);
				
				if((null == photoUri || !photoUri.equals(savedPhotoUri)) && null != savedPhotoUri)
				{
					PhotoStorage.deletePhoto(getHostActivity(), savedPhotoUri);
				}
			}
			
			conProv.insertInsurance(insurance);
			
			forwardSaveState(null);
		}
	}
	
	private boolean hasAnyInput()
	{
		String name = nameBox.getText().toString();
		String address = addressBox.getText().toString();
		String address2 = address2Box.getText().toString();
		String city = cityBox.getText().toString();
		String state = stateBox.getText().toString();
		String zip = zipBox.getText().toString();
		String policy = policyNumberBox.getText().toString();
		String startDate = startDateBox.getText().toString();
		String endDate = endDateBox.getText().toString();
		String carInfo = carInfoBox.getText().toString();
		String vin = vinBox.getText().toString();
		
		// Only length is checked, so whitespace counts as input, and a photo alone is enough to
		// allow saving.
		return isNotEmpty(name)
		|| isNotEmpty(address)
		|| isNotEmpty(address2)
		|| isNotEmpty(city)
		|| isNotEmpty(state)
		|| isNotEmpty(zip)
		|| isNotEmpty(policy)
		|| isNotEmpty(startDate)
		|| isNotEmpty(endDate)
		|| isNotEmpty(carInfo)
		|| isNotEmpty(vin)
		|| null != photoUri;
	}
	
	private boolean isNotEmpty(String value)
	{
		return null != value && 0 < value.length();
	}
	
	/**
	 * Targets the embedded save button in component mode and the title bar subtitle otherwise.
	 */
	private void updateSaveState()
	{
		if(this.isComponent)
		{
			saveButton.setEnabled(hasAnyInput());
		}
		else
		{
			bannerController.setSubtitleEnabled(hasAnyInput());
		}
	}

	@Override
	public boolean isValid()
	{
		// Only an import made on this screen is deleted; the stored record and its photo are left
		// as they were.
		if(null != photoUri && !photoUri.equals(savedPhotoUri))
		{
			PhotoStorage.deletePhoto(getHostActivity(), photoUri);
		}
		
		forwardSaveState(null);
		return true;
	}

	@Override
	public void launchIntentForResult(Intent intent, int requestCode, Fragment forFragment)
	{
		// Component mode uses the inherited launch path. Standalone mode starts the picker
		// directly from getParentFragment().
		if(isComponent)
		{
			super.launchIntentForResult(intent, requestCode, forFragment);
		}
		else
		{
			getParentFragment().startActivityForResult(intent, requestCode);
		}
	}
}
