package com.calsatia.hotpot;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link PromotionFragmentListener}
 * interface.
 */
public class PromotionFragment extends Fragment implements AbsListView.OnItemClickListener {

	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String ARG_LIST_TYPE = "data";

	private int _sectionNumber;
	private String _listType;

	private PromotionFragmentListener mListener;
	
	private ArrayList<PackPromotion> _packages;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private ListAdapter mAdapter;

	/**
	 * module must be "promotion" or "event". Any other value makes no request, so the list never
	 * gets an adapter.
	 */
	public static PromotionFragment newInstance(String module) {
		PromotionFragment fragment = new PromotionFragment();
		fragment._listType = module;
		// Kept in the arguments too, so a fragment the system recreates still knows its list.
		Bundle args = new Bundle();
		args.putString(ARG_LIST_TYPE, module);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PromotionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			_listType = getArguments().getString(ARG_LIST_TYPE);
			_sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_promotion, container,
				false);
		
		_packages = new ArrayList<PackPromotion>();
		mListView = (AbsListView) view.findViewById(R.id.list);

		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);
		
		new ConnectApi().execute();

		return view;
	}
	
	class ConnectApi extends AsyncTask<Void, Void, Object> {
	     protected Object doInBackground(Void... url) {
	    	 Object response = null;
	    	 // Every failure, including a null _listType read from arguments, leaves response
	    	 // null. This fragment has no empty-state view for that case.
	    	 try {
		    	 if (_listType.equals("promotion")) {
		    		 response = Service.getInstance().getPromotion();
		    	 } else if (_listType.equals("event")) {
		    		 response = Service.getInstance().getActivity();
		    	 }
	    	 } catch(Exception e) {
	    		 e.printStackTrace();
	    	 }
	         return response;
	     }
	     
	     protected void onPostExecute(Object result) {	    	 
	    	 // A fragment that has left its activity builds no adapter.
	    	 if (result != null && getActivity() != null) {
	    		 // Assumes the Service call returns a JSONArray whenever it returns anything.
	    		 JSONArray jsonArr = (JSONArray)result;
	    		 _packages.clear();
	    		 for(int i=0; i< jsonArr.length(); i++) {
	    			 JSONObject obj;
					// Every key read below is required. A missing or non-numeric value throws
					// JSONException and drops only this item.
					try {
						obj = jsonArr.getJSONObject(i);
						PackPromotion p = new PackPromotion();
						p.title = obj.getString("topic");
						p.like = obj.getInt("like");
		    			p.thumbnail = obj.getString("thumb");
		    			// Kept as the raw string from the feed, with no date parsing.
		    			p.date = obj.getString("updated_at");
		    			p.image = obj.getString("image");
		    			p.share = obj.getInt("share");
		    			p.topicId = obj.getInt("id");
		    			p.detail = obj.getString("detail");
		    			p.related_link = obj.getString("related_link");
		    			// Left null so that the object can still be serialized.
		    			p.cache = null;
		    			_packages.add(p);
					} catch (JSONException e) {
						e.printStackTrace();
					}	    			
	    		 }
	    		 // The adapter wraps _packages itself, so onItemClick positions index the same
	    		 // list.
	    		 mAdapter = new PackageAdapter(getActivity(), _packages);
		    	 mListView.setAdapter(mAdapter);
	    	 }
	     }
	 }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails when the fragment attaches, instead of at the first click, if the activity
			// lacks PromotionFragmentListener.
			mListener = (PromotionFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PromotionFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// mListener is null after onDetach, so those clicks are ignored. _listType tells the
		// listener which feed the item came from.
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mListener.SelectPromotion(_listType, _packages.get(position));
		}
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface PromotionFragmentListener {
		public void SelectPromotion(String listType, PackPromotion promotion);
	}
	
	//-----------------Adapter-----------------
	public class PackageAdapter extends ArrayAdapter<PackPromotion> {
		public PackageAdapter(Context context, ArrayList<PackPromotion> data) {
			super(context, R.layout.promotion_list_row, data);
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled. The ViewHolder stored as the tag saves repeated findViewById
			// calls on reuse.
			if (convertView == null) {
				// inflate the layout
		    	LayoutInflater inflater = LayoutInflater.from(getContext());
		    	convertView = inflater.inflate(R.layout.promotion_list_row, parent, false);
		    	
		    	viewHolder = new ViewHolder();
		    	viewHolder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
		    	viewHolder.detailLabel = (TextView) convertView.findViewById(R.id.detailLabel);
		    	viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		    	convertView.setTag(viewHolder);		    		
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Get the data item for this position
			PackPromotion pack = getItem(position);
			
			if (pack != null) {
				// A new image load starts every time a row is bound, including a recycled row.
				new LoadImage().execute(viewHolder.imageView, pack.thumbnail);				
				viewHolder.titleLabel.setText(pack.title);
				// fromHtml removes the markup, and the newlines are stripped so the detail reads
				// as one line.
				viewHolder.detailLabel.setText(Html.fromHtml(pack.detail).toString().replace("\n", ""));				
			}
	    	
	    	return convertView;
		}
	}
	
	static class ViewHolder {
		public TextView titleLabel;
		public TextView detailLabel;
		public ImageView imageView;
	}
}
