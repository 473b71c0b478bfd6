package com.calsatia.hotpot;

import android.annotation.SuppressLint;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link PrivilegeFragmentListener}
 * interface.
 */
public class PrivilegeFragment extends Fragment implements AbsListView.OnItemClickListener {

	/**
	 * These argument keys are read in onCreate. When arguments exist, their values replace what
	 * newInstance set.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String ARG_LIST_TYPE = "data";

	private int _sectionNumber;
	String _listType;

	private PrivilegeFragmentListener mListener;
	
	private ArrayList<PackPrivilege> _packages;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private ListAdapter mAdapter;
	
	TextView nonList;

	/**
	 * module must be "public" or "member". Any other value produces no request, and the
	 * empty-state view nonList is shown.
	 */
	public static PrivilegeFragment newInstance(String module) {
		PrivilegeFragment fragment = new PrivilegeFragment();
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
	public PrivilegeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// getString returns null for a missing key. A null _listType then fails in
			// doInBackground and ends as an empty list.
			_listType = getArguments().getString(ARG_LIST_TYPE);
			_sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privilege, container,
				false);
		_packages = new ArrayList<PackPrivilege>();
		mListView = (AbsListView) view.findViewById(R.id.list);
		nonList = (TextView)view.findViewById(R.id.non_list);
		// Hidden while loading. It is shown only when the request yields null or no item parses.
		nonList.setVisibility(View.GONE);
		
		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);
		
		new ConnectApi().execute();

		return view;
	}

	class ConnectApi extends AsyncTask<Void, Void, Object> {
	     protected Object doInBackground(Void... url) {
	    	 Object response = null;    	 
	    	 // Every failure, including a null _listType, is caught here. The task then returns
	    	 // null and onPostExecute shows nonList.
	    	 try {
		    	 if (_listType.equals("public")) {
		    		 response = Service.getInstance().getPublicPrivilege();
		    	 } else if (_listType.equals("member")) {
		    		 response = Service.getInstance().getMemberPrivilege();
		    	 }
	    	 } catch (Exception e) {
	    		 e.printStackTrace();
	    	 }
	    	 return response;
	     }
	     
	     protected void onPostExecute(Object result) {	    	 
	    	 if (result != null) {
	    		 JSONArray jsonArr = (JSONArray)result;
	    		 _packages.clear();
	    		 for(int i=0; i< jsonArr.length(); i++) {
	    			 // A missing key, a non-numeric id or an unparsable date drops only this item.
	    			 // The remaining items still load.
	    			 try {
		    			 JSONObject obj = jsonArr.getJSONObject(i);
		    			 PackPrivilege p = new PackPrivilege();
		    			 p.titie = obj.getString("topic");
		    			 p.thumbnail = obj.getString("thumb");
		    			 // The input needs a numeric zone offset such as +0700 right after the
		    			 // seconds. The output below drops the seconds and the zone and uses the
		    			 // device's default zone.
		    			 @SuppressLint("SimpleDateFormat") SimpleDateFormat updDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		    			 
		    			Date date = updDate.parse(obj.getString("expired"));
		    			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		    			p.expire = df.format(date);
		    			 
		    			 p.image = obj.getString("image");
		    			 p.topicId = obj.getInt("id");
		    			 p.detail = obj.getString("detail");
		    			 p.warning = obj.getString("warning");
		    			 // point is optional. When the key is absent the field stays 0.
		    			 if (obj.has("point")) {
		    				 p.point = obj.getInt("point");
		    			 }
		    			 _packages.add(p);
	    			 } catch (Exception e) {
	    				 e.printStackTrace();
	    			 }	    			
	    		 }
	    		 
	    		 try {
	    			 // The adapter wraps _packages itself, so onItemClick positions index the same
	    			 // list.
	    			 mAdapter = new PackageAdapter(getActivity(), _packages);
	    			 mListView.setAdapter(mAdapter);
	    		 } catch(Exception e) {
	    			 e.printStackTrace();
	    		 }
	    		 // An empty array, or one where every item failed to parse, also counts as no
	    		 // list.
	    		 if (_packages.size() == 0) {
	    			 nonList.setVisibility(View.VISIBLE);
	    		 }
	    	 } else {
	    		 nonList.setVisibility(View.VISIBLE);
	    	 }
	     }
	 }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails when the fragment attaches, instead of at the first click, if the activity lacks
		// PrivilegeFragmentListener.
		try {
			mListener = (PrivilegeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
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
		// mListener is null after onDetach, so clicks made then are ignored.
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mListener.SelectPrivilege(_packages.get(position));
		}
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface PrivilegeFragmentListener {
		public void SelectPrivilege(PackPrivilege promotion);

	}
	
	//-----------------Adapter-----------------
	public class PackageAdapter extends ArrayAdapter<PackPrivilege> {
		/**
		 * Backed directly by the list that is passed in, with no copy made here.
		 */
		public PackageAdapter(Context context, ArrayList<PackPrivilege> data) {
			super(context, R.layout.privilege_list_row, data);
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled. The ViewHolder stored as the tag saves repeated findViewById
			// calls on reuse.
			if (convertView == null) {
				// inflate the layout
		    	LayoutInflater inflater = LayoutInflater.from(getContext());
		    	convertView = inflater.inflate(R.layout.privilege_list_row, parent, false);
		    	
		    	viewHolder = new ViewHolder();
		    	viewHolder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
		    	viewHolder.expiredLabel = (TextView) convertView.findViewById(R.id.expiredLabel);
		    	viewHolder.detailLabel = (TextView) convertView.findViewById(R.id.detailLabel);
		    	viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		    	convertView.setTag(viewHolder);		    		
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Get the data item for this position
			PackPrivilege pack = getItem(position);
			
			if (pack != null) {
				// A new image load starts every time a row is bound, including a recycled row.
				new LoadImage().execute(viewHolder.imageView, pack.thumbnail);				
				viewHolder.titleLabel.setText(pack.titie);
				// A fixed label prefix goes before the already formatted expiry.
				viewHolder.expiredLabel.setText("ใช้ได้ถึง: " + pack.expire);
				// fromHtml removes the markup, and the newlines are stripped so the detail reads
				// as one line.
				viewHolder.detailLabel.setText(Html.fromHtml(pack.detail).toString().replace("\n", ""));				
			}
	    	
	    	return convertView;
		}
	}
	
	static class ViewHolder {
		public TextView titleLabel;
		public TextView expiredLabel;
		public TextView detailLabel;
		public ImageView imageView;
	}
	
}
