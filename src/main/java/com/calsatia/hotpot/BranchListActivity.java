/*
 * Lists every branch of every category in one searchable list and hands the one the user picks
 * back to the caller. ConnectApi flattens the nested service data into mBranchData, and then
 * copies it into mFilteredData on the main thread. The search box rebuilds mFilteredData from
 * mBranchData on each change. The adapter and the click handler both read mFilteredData, so
 * positions on screen always match the list. A click returns name, detail, type and id through
 * setResult and closes the screen.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BranchListActivity extends Activity {
    /**
     * Full flattened list, filled on the background thread by ConnectApi and not changed
     * afterwards.
     */
    private ArrayList<BranchMemory> mBranchData;
    /**
     * Rows actually shown; the adapter count and the click positions both come from this list.
     */
    private ArrayList<BranchMemory> mFilteredData;
    private BranchAdapter mBranchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mBranchData = new ArrayList<>();
        mFilteredData = new ArrayList<>();
        mBranchAdapter = new BranchAdapter();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mBranchAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes mFilteredData, so after a search the branch returned is the one seen
                // on screen.
                Intent _result = new Intent();
                _result.putExtra("name",mFilteredData.get(i).name);
                _result.putExtra("detail",mFilteredData.get(i).detail);
                // type is the enclosing category's "id" from the response, not the category's
                // position.
                _result.putExtra("type",mFilteredData.get(i).type);
                _result.putExtra("id",mFilteredData.get(i).id);
                setResult(RESULT_OK, _result);
                finish();
            }
        });
        new ConnectApi().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branch_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilds the filter from scratch on every change, using a case-sensitive
                // substring match: "Si" matches "Siam" but "si" does not. An empty query restores
                // the full list.
                mFilteredData.clear();
                if (s.length() > 0) {
                    for (int i = 0; i < mBranchData.size(); i++) {
                        if (mBranchData.get(i).name.contains(s)) {
                            mFilteredData.add(mBranchData.get(i));
                        }
                    }
                    mBranchAdapter.notifyDataSetChanged();
                } else {
                    mFilteredData.addAll(mBranchData);
                    mBranchAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getItem returns null and getItemId returns 0; rows are read straight from mFilteredData in
     * getView instead.
     */
    class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFilteredData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row inflates its layout and caches its three views in a ViewHolder tag;
            // recycled rows reuse them and skip the lookups.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.branch_info, viewGroup, false);
                holder = new ViewHolder();
                holder.imageView = ((ImageView) view.findViewById(R.id.imageView));
                holder.titleLabel = (TextView) view.findViewById(R.id.title);
                holder.detailLabel = (TextView) view.findViewById(R.id.snippet);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            BranchMemory mem = mFilteredData.get(i);
            if (mem != null) {
                holder.titleLabel.setText(mem.name);
                holder.detailLabel.setText(mem.detail);
                // Category ids 1, 2, 4 and 5 each pick an image; other ids set none.
                switch (mem.type) {
                    case 1: // hotpot
                        holder.imageView.setImageResource(R.drawable.br_hotpot);
                        break;
                    case 2: // didomon
                        holder.imageView.setImageResource(R.drawable.br_didomon);
                        break;
                    case 4: // suki
                        holder.imageView.setImageResource(R.drawable.br_suki);
                        break;
                    case 5: // signature
                        holder.imageView.setImageResource(R.drawable.signature);
                        break;
                }
            }
            return view;
        }
    }

    static class ViewHolder {
        public TextView detailLabel;
        public TextView titleLabel;
        public ImageView imageView;
    }

    /**
     * One branch row; type holds the enclosing category's "id".
     */
    class BranchMemory {
        public String name;
        public int id;
        public String detail;
        public int type;
    }

    class ConnectApi extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(BranchListActivity.this);
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Branches are appended category by category in response order; a bad JSON entry stops
            // parsing and keeps the entries read so far.
            Object raw = Service.getInstance().getBranch();
            if (raw != null) {
                try {
                    JSONArray packed = (JSONArray) raw;
                    for (int i = 0; i < packed.length(); i++) {
                        JSONObject data = packed.getJSONObject(i);
                        JSONArray branch = data.getJSONArray("branch");
                        for (int j = 0; j < branch.length(); j++) {
                            JSONObject obj = branch.getJSONObject(j);
                            BranchMemory memory = new BranchMemory();
                            memory.id = obj.getInt("id");
                            memory.name = obj.getString("name");
                            memory.detail = obj.getString("detail");
                            // type comes from the outer category object, not from the branch
                            // itself.
                            memory.type = data.getInt("id");
                            mBranchData.add(memory);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * The copy into mFilteredData happens here on the main thread, so the adapter only sees
         * the list once loading is finished.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            mFilteredData.addAll(mBranchData);
            mBranchAdapter.notifyDataSetChanged();
        }
    }
}
