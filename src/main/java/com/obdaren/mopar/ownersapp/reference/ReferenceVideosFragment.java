/*
 * Lists the maintenance videos for the active vehicle, each row with a title, a thumbnail and a
 * play button. onCreateView fetches the videos and drops entries without a thumbnail name or a
 * non-blank title. It then decodes each remaining thumbnail file into a map keyed by video id and
 * hands the filtered list to the row adapter, which reads that map when drawing rows. Tapping a
 * row or its play button reports the action and asks MainAct to play the video.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.VideoItem;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReferenceVideosFragment extends Fragment
{
	protected MoparApp app;
	protected MainAct activity;

	private View rootView;
	
	private ListView videoList;
	private VideoRowAdapter adapter;
	
	private ArrayList<VideoItem> videos;
	private VehicleInfo userInfo;
	
	/**
	 * Decoded thumbnails by video id; a video whose file is missing or fails to decode has no
	 * entry here, so its row shows no image.
	 */
	private Map<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		activity = (MainAct) getActivity();
		app = (MoparApp)activity.getApplication();
		
		// Must not be null by the time the view is created, since its year, brand, model, language
		// and market select the videos and its vehicle key locates the thumbnails.
		userInfo = app.getActiveVehicle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.reference_maintenance_videos, container, false);
				
		videoList = (ListView)rootView.findViewById(R.id.manual_videos_list);
		
		videos = app.videosProvider.getVideosForVehicle(userInfo.year, userInfo.brand, userInfo.model, userInfo.language, userInfo.market);
		// Removing an entry shifts the next one into index v, so v is stepped back to test that
		// index again; with bad items at 0 and 1, both are removed before v moves past 0.
		for (int v = 0; v < videos.size(); v++)
		{
			VideoItem video = videos.get(v);
			if (video.thumbnail == null || video.title == null || video.title.trim().isEmpty())
			{
				videos.remove(v);
				v--;
				continue;
			}
			
			// Thumbnails are read from the app's private "content" directory, in a folder named by
			// the vehicle key, with VideoItem.pathPrefix placed before the thumbnail name.
			File thumbFile = new File(app.getDir("content", Context.MODE_PRIVATE), MoparApp.getVehicleKey(userInfo) + "/" + VideoItem.pathPrefix + video.thumbnail);
			if (thumbFile.exists())
			{
				// Every kept video's thumbnail is decoded synchronously while the view is being
				// created.
				Bitmap thumb = BitmapFactory.decodeFile(thumbFile.toString());
				if (thumb != null)
				{
					thumbnails.put(video.id, thumb);
				}
			}
		}
		
		adapter = new VideoRowAdapter(activity, R.layout.reference_video_row, videos);				
		videoList.setAdapter(adapter);
		
		showListControls();
		
		return rootView;
	}
	
	private void showListControls()
	{
		activity.titleBarTitle.setVisibility(View.GONE);
		activity.titleBarLogo.setVisibility(View.VISIBLE);
		
		activity.titleBarRightButton.setVisibility(View.GONE);
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Recycles row views through a holder stored in the view's tag, so the child views are looked
	 * up by id only when a row is first inflated.
	 */
	private class VideoRowAdapter extends ArrayAdapter<VideoItem>
	{
		int rowLayoutId;
		Context context;
		
		ArrayList<VideoItem> items = null;
		
		@Override
		public View getView(int position, View rowView, ViewGroup parent)
		{			
	    	VideoRowHolder holder;
	    	
	    	if (rowView == null)
	    	{
	    		// The context must be an Activity because the inflater is taken from it; the
	    		// fragment passes MainAct.
	    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			    rowView = inflater.inflate(rowLayoutId, parent, false);
	    		
	    		holder = new VideoRowHolder();
	    		holder.title = (TextView)rowView.findViewById(R.id.document_title);
	    		holder.thumbnail = (ImageView)rowView.findViewById(R.id.video_thumbnail);
	    		holder.separator = rowView.findViewById(R.id.video_row_separator);
	    		holder.playButton = (ImageView)rowView.findViewById(R.id.play_video_button);
	    		
	    		rowView.setTag(holder);
	    	} 
	    	else
	    	{
	    		holder = (VideoRowHolder)rowView.getTag();
	    	}
	    	
	    	// On the last row the separator is made invisible rather than gone, so the row keeps
	    	// its height; items and videos are the same list, so the count matches.
	    	if (position == videos.size() - 1)
	    	{
	    		holder.separator.setVisibility(View.INVISIBLE);
	    	}
	    	else
	    	{
	    		holder.separator.setVisibility(View.VISIBLE);
	    	}
	    	
	    	final VideoItem item = items.get(position);
	    	
	    	holder.title.setText(item.title);
	    	if (item.thumbnail != null)
	    	{
	    		holder.thumbnail.setImageBitmap(thumbnails.get(item.id));
	    	}
	    	else
	    	{
	    		holder.thumbnail.setImageBitmap(null);
	    	}
	    	
	    	// Click handlers are attached only when the video has both a URL and a title; the
	    	// button and the whole row start playback with the same arguments.
	    	if (item.url != null && item.title != null)
	    	{
	    		holder.playButton.setOnClickListener(new OnClickListener()
	    		{
					@Override
					public void onClick(View v)
					{
						app.subscribePushChannel("User_Played_Manual_Video");
						activity.playVideo(item.url, item.title);
					}
	    		});
	    	}
	    	
	    	if (item.url != null && item.title != null)
	    	{
	    		rowView.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						app.subscribePushChannel("User_Played_Manual_Video");
						activity.playVideo(item.url, item.title);
					}
	    		});
	    	}
		    			    
			return rowView;
		}

		class VideoRowHolder
		{
			TextView title;
			ImageView thumbnail;
			View separator;
			ImageView playButton;
		}
		
		public VideoRowAdapter(Context context, int rowLayoutId, ArrayList<VideoItem> items)
		{
			super(context, rowLayoutId, items);
			this.rowLayoutId = rowLayoutId;
			this.context = context;
			this.items = items;
		}
	}
}
