/*
 * Shows the accident's photos as a thumbnail strip and lets the user add them through the system
 * picker or remove them in edit mode. The photo list lives in ConProvAccident as URI strings. It
 * is loaded into photoItems on creation and written back after each add and after pending removals
 * are discarded. Removal takes two steps: removePhoto only takes an item off the strip and queues
 * its URI in addedUris, and unmarkRemoved puts queued photos back. Leaving edit mode or destroying
 * the view deletes the queued files and saves the list. setEditing passes the editing flag to
 * every PhotoItem and restyles the strip.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class AccidentPhotosFragment extends ParentForwardingFragment implements Editable2
{
	/**
	 * Per-accident limit checked by isMaxPhotosReached; the storage-wide check in isStorageFull is
	 * tested first.
	 */
	public static final int MAX_PHOTOS = 10;
	
	private static final int PICK_PHOTO_ACTIVITY = 1889;

	private AdapterContainer photoStrip;
	private PhotoListAdapter thumbnailAdapter;
	
	private View takePhotosButton;
	private View clearPhotosButton;
	private FrameLayout photosWrapper;
	
	/**
	 * Shared with thumbnailAdapter, so every change to it needs notifyDataSetChanged to refresh
	 * the strip.
	 */
	private List<PhotoItem> photoItems;
	private List<Uri> addedUris = new ArrayList<Uri>();
	
	/**
	 * Mirrors photoItems so setEditing can reach every item; addPhoto and removePhoto keep the two
	 * lists in step.
	 */
	private List<Editable2> editables;
	
	private boolean editing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.aa_accident_photos_fragment, container, false);
		
		this.editables = new ArrayList<Editable2>();
		this.photoItems = new ArrayList<PhotoItem>();
		this.takePhotosButton = root.findViewById(R.id.takePhotosButton);
		ViewGroup photosLayout = (ViewGroup) root.findViewById(R.id.photosLayout);
		this.photosWrapper = (FrameLayout) root.findViewById(R.id.photosLayoutWrapper);
		this.clearPhotosButton = root.findViewById(R.id.clearPhotosButton);
		
		this.takePhotosButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTakePhotosClicked();
			}
		});
		
		this.clearPhotosButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				markRemoved();
			}
		});
		
		//Populate thumbnails
		loadSavedPhotos();		
		this.photoStrip = new AdapterContainer(photosLayout);
		this.thumbnailAdapter = new PhotoListAdapter(getHostActivity(), R.layout.aa_thumbnail, photoItems);
		photoStrip.setAdapter(thumbnailAdapter);
		this.photosWrapper.setVisibility(0 == photoItems.size() ? View.GONE : View.VISIBLE);
		
		// Items loaded above start without the current editing flag, so it is passed to them here.
		propagateEditing();
		updateControls();
		
		return root;
	}
	
	private void onTakePhotosClicked()
	{
		if(isStorageFull())
		{
			PhotoStorage.showMaxPhotosAlert(getHostActivity());
		}
		else if(isMaxPhotosReached())
		{
			showMaxPhotosAlert();
		}
		else
		{
			pickPhoto();
		}
	}
	
	/**
	 * True when the stored photo count, minus the photos removed but not yet deleted,
	 * has reached the storage limit.
	 */
	private boolean isStorageFull()
	{
		return 20 <= PhotoStorage.getPhotoCount(getHostActivity()) - addedUris.size();
	}
	
	private boolean isMaxPhotosReached() 
	{
		return MAX_PHOTOS <= photoItems.size();
	}
	
	private void showMaxPhotosAlert() 
	{
		String title = getString(R.string.Accident_Assistant_Document_An_Accident_Max_Photos_Alert_Title);
		// With MAX_PHOTOS at 10, a "%i" placeholder in the title becomes "10".
		title = title.replace("%i", Integer.toString(MAX_PHOTOS));
		
		CommonUtils.showMoparDialog(title, null, null, getString(android.R.string.ok), getHostActivity(), 
				new CommonUtils.DialogCallback() {
					
					@Override
					public void onRetry() {}
					
					@Override
					public void onConfirm() {}
					
					@Override
					public void onCancel() {}
				});
	}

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
				if(Activity.RESULT_OK == resultCode && null != data)
				{
					Uri uri = PhotoStorage.importPhoto(getHostActivity(), data);
					
					if(null == uri)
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
						// The list is saved before the storage count goes up; a failed import
						// changes neither.
						addPhoto(uri);
						thumbnailAdapter.notifyDataSetChanged();
						savePhotoList();
						PhotoStorage.incrementPhotoCount(getHostActivity());
					}
				}
				break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Each stored path string is parsed back into a Uri; a null path list leaves the strip empty.
	 */
	private void loadSavedPhotos()
	{
		ConProvAccident conProv = ConProvAccident.getInstance(getHostActivity());
		AccidentData data = conProv.getAccident();
		
		if(null != data.photoPaths)
		{
			for(String path : data.photoPaths)
			{
				Uri photoUri = Uri.parse(path);
				addPhoto(photoUri);
			}
		}
	}
	
	private void savePhotoList()
	{
		ConProvAccident conProv = ConProvAccident.getInstance(getHostActivity());
		AccidentData data = conProv.getAccident();
		List<String> photoPaths = new ArrayList<String>();
		
		for(PhotoItem item : photoItems)
		{
			photoPaths.add(item.getPhotoUri().toString());
		}
		
		data.photoPaths = photoPaths;
		conProv.saveAccident(data);
	}
	
	private void addPhoto(Uri uri)
	{
		MoparApp app = (MoparApp)getHostActivity().getApplication();
		// Runs for every added photo, including ones loaded at creation or restored by
		// unmarkRemoved.
		app.subscribePushChannel("User_Added_Photos");
		
		final PhotoItem photoItem = new PhotoItem();
		photoItem.setPhotoUri(uri);
		photoItem.setRemoveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removePhoto(photoItem);
				thumbnailAdapter.notifyDataSetChanged();
			}
		});
		editables.add(photoItem);
		photoItems.add(photoItem);
		photosWrapper.setVisibility(View.VISIBLE);
	}
	
	private void removePhoto(PhotoItem photoItem)
	{
		Uri uri = photoItem.getPhotoUri();
		
		editables.remove(photoItem);
		photoItems.remove(photoItem);
		// The file is kept for now. If unmarkRemoved runs before editing ends, the photo is put
		// back in the list instead.
		addedUris.add(uri);
		photosWrapper.setVisibility(0 == photoItems.size() ? View.GONE : View.VISIBLE);
		
		// The clear button only applies while photos remain.
		if(0 == photoItems.size())
		{
			clearPhotosButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setEditing(boolean editing)
	{
		this.editing = editing;
		
		propagateEditing();
		updateControls();
		
		// Leaving edit mode commits queued removals by deleting their files; entering it keeps
		// them pending.
		if(!editing)
		{
			discardPendingPhotos();
		}
	}
	
	private void propagateEditing()
	{
		if(null != editables)
		{
			for(Editable2 editable : editables)
			{
				editable.setEditing(editing);
			}
		}
	}
	
	private void updateControls()
	{
		if(null != takePhotosButton)
		{
			takePhotosButton.setEnabled(!editing);
		}
		
		if(null != photosWrapper)
		{
			animatePadding();
			updateBorder();
		}
		
		if(null != clearPhotosButton)
		{
			boolean toggle = editing && 0 < photoItems.size();
			clearPhotosButton.setVisibility(toggle ? View.VISIBLE : View.GONE);
		}
	}
	
	private void animatePadding()
	{
		float density = getResources().getDisplayMetrics().density;
		// For example, density 2.0 gives 30 px of padding, animated from 0 to 30 when entering
		// edit mode and from 30 to 0 when leaving it, over 120 ms.
		int padding = (int) (15 * density);
		
		int startValue = editing ? 0 : padding;
		int endValue = editing ? padding : 0;
		
		ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
		animator.setDuration(120);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				int value = (Integer)animation.getAnimatedValue();
				
				photosWrapper.setPadding(value, value, value, value);
			}
		});
		animator.start();
	}
	
	private void updateBorder()
	{
		photosWrapper.setBackgroundResource(editing ? R.drawable.gray_border : android.R.color.transparent);
	}
	
	private void discardPendingPhotos() 
	{
		// Nothing is saved when no removals are queued, so an unchanged list is not written again.
		if(!addedUris.isEmpty())
		{
			for(Uri uri : addedUris)
			{
				PhotoStorage.deletePhoto(getHostActivity(), uri);
			}
			
			addedUris.clear();
			savePhotoList();
		}
	}
	
	@Override
	public void markRemoved() 
	{
		// Always takes the first item because removePhoto shrinks the list.
		while(!photoItems.isEmpty())
		{
			removePhoto(photoItems.get(0));
		}
		
		thumbnailAdapter.notifyDataSetChanged();
	}

	@Override
	public void unmarkRemoved() 
	{
		if(!addedUris.isEmpty())
		{
			for(Uri uri : addedUris)
			{
				// Restored photos are appended after any that remain, so their order can change.
				addPhoto(uri);
			}
			
			// addPhoto does not set editing, so the restored items receive the current flag here.
			propagateEditing();
			clearPhotosButton.setVisibility(editing && 0 < photoItems.size() ? View.VISIBLE : View.GONE);
			thumbnailAdapter.notifyDataSetChanged();
		}
		
		addedUris.clear();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Commits queued removals when the view goes away, deleting their files and saving the
		// remaining list.
		discardPendingPhotos();
	}
}
