/*
 * Shows news slides in a ViewFlipper that rotates on its own. onCreateView sets slide animations,
 * wires the arrow and branch buttons, and starts ConnectApi, which fetches news off the main
 * thread. When the fetch finishes, one slide per array item is added and its image loads
 * asynchronously. The inflater and container saved in onCreateView are reused when the fetch
 * finishes, so they must be set before the task starts.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	public static NewsFragment newInstance(Activity context) {
		NewsFragment fragment = new NewsFragment();
		fragment.activity = context;
		return fragment;
	}
	public Activity activity;
	
	ViewFlipper mViewFliper;
	LayoutInflater _inflater;
	ViewGroup _container;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_news, container,
				false);
		
		mViewFliper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
		
		//set animation
		mViewFliper.setInAnimation(this.getActivity(), R.anim.slide_in);
		mViewFliper.setOutAnimation(this.getActivity(), R.anim.slide_out);
		
		// Kept so ConnectApi.onPostExecute can inflate slides later, after onCreateView has
		// returned.
		_inflater = inflater;
		_container = container;
		
		//assign button event
		ImageButton leftBtn = (ImageButton)rootView.findViewById(R.id.left_btn);
		ImageButton rightBtn = (ImageButton)rootView.findViewById(R.id.right_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				slideLeft();
			}
		});
		
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				slideRight();
			}
		});
		
		// Started only after _inflater and _container are assigned, since the result handler needs
		// both.
		new ConnectApi().execute();
		
		//set listener
		ImageButton branchBtn = (ImageButton)rootView.findViewById(R.id.browse_branch);
		branchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				browseBranch();
				
			}
		});
		
		return rootView;
	}
	
	/**
	 * Stops auto-flipping before the manual step, then restarts it so the next automatic change
	 * comes a full interval later.
	 */
	private void slideLeft() {
		mViewFliper.stopFlipping();
		mViewFliper.showNext();
		startFlip();
	}
	
	private void slideRight() {
		mViewFliper.stopFlipping();
		mViewFliper.showPrevious();
		startFlip();
	}
	
	private void browseBranch() {
		Intent intent = new Intent(getActivity(), BranchActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Interval is 5000 ms, so an untouched flipper changes slide every 5 seconds.
	 */
	private void startFlip() {
		mViewFliper.setFlipInterval(5000);
		mViewFliper.startFlipping();
	}
	
	class ConnectApi extends AsyncTask<Void, Void, Object> {
	     protected Object doInBackground(Void... url) {
	    	 return Service.getInstance().getNews();
	     }
	     
	     protected void onPostExecute(Object result) {
	    	 if (result != null) {
	    		 // A non-null result is taken to be a JSONArray.
	    		 JSONArray jsonArr = (JSONArray)result;
	    		 for (int i = 0; i < jsonArr.length(); i++) {
	    			 // Passing the container gives the slide its layout params without attaching
	    			 // it; it is attached to the flipper below.
	    			 View layout = _inflater.inflate(R.layout.news_content, _container, false);
	    			 ImageView imgView = (ImageView) layout.findViewById(R.id.image_view);
	    			 // If an item's JSON is bad, its image is not loaded but the empty slide is
	    			 // still added.
	    			 try {
		    			 JSONObject obj = jsonArr.getJSONObject(i);
		    			 new LoadImage().execute(imgView, obj.getString("image"));
	    			 } catch(JSONException e) {		    				 
	    				 e.printStackTrace();
	    			 }
	    			 mViewFliper.addView(layout);
	    		 }
	    		 // One item stays static; for example, three items rotate every 5 seconds.
	    		 if (jsonArr.length() > 1) {
	    			 startFlip();
	    		 }
	    	 }
	     }
	 }
}
