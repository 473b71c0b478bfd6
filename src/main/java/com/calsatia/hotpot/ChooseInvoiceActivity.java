/*
 * Lists the user's invoices fetched from Service and lets the user pick one to comment on.
 * ConnectApi loads a JSONArray in the background, turns each entry into an InvoiceData with a
 * title and a detail line, refills mInvoiceData and tells InvoiceAdapter to redraw. The adapter
 * always adds one extra row after the invoices. Tapping an invoice opens CommentActivity with its
 * title, detail and raw JSON, and tapping the extra row opens ChooseFormActivity. Each fetch's
 * progress dialog is also kept in mDialogs so that onDestroy can dismiss any that is still
 * showing.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseInvoiceActivity extends Activity {

    /**
     * Shared by the adapter, the click handler and ConnectApi. Only onPostExecute changes its
     * contents, and it runs on the main thread.
     */
    private ArrayList<InvoiceData> mInvoiceData;
    private InvoiceAdapter mInvoiceAdapter;
    /**
     * Holds each progress dialog a fetch has opened, so onDestroy can reach them after the tasks
     * that made them.
     */
    private ArrayList<ProgressDialog> mDialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_invoice);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mInvoiceData = new ArrayList<>();
        mInvoiceAdapter = new InvoiceAdapter();

        ListView invoiceList = (ListView) findViewById(R.id.listView);

        invoiceList.setAdapter(mInvoiceAdapter);

        invoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to size-1 are invoices and position size is the extra row. With 3
                // invoices, position 3 goes to ChooseFormActivity. With none, the only row is
                // position 0, which also takes the else branch.
                if (mInvoiceData.size() > 0 && position != mInvoiceData.size()) {
                    Intent intent = new Intent(ChooseInvoiceActivity.this, CommentActivity.class);
                    InvoiceData data = mInvoiceData.get(position);
                    intent.putExtra("title", data.title);
                    intent.putExtra("detail", data.detail);
                    // The invoice travels as JSON text, because a JSONObject cannot be put into an
                    // Intent extra directly.
                    intent.putExtra("json", data.invoiceData.toString());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ChooseInvoiceActivity.this, ChooseFormActivity.class);
                    startActivity(intent);
                }
            }
        });

        ConnectApi connect = new ConnectApi();
        connect.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mInvoiceData is set in onCreate, which runs before the first onResume, so this fetch
        // also runs on every resume, the first one included.
        if (mInvoiceData != null) {
            ConnectApi connect = new ConnectApi();
            connect.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running must not leave its dialog on the closed window.
        for (ProgressDialog pd : mDialogs) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            isSuccess = true;
        } else {
            isSuccess = super.onOptionsItemSelected(item);
        }
        return isSuccess;
    }

    class InvoiceData{
        public String title;
        public String detail;
        public JSONObject invoiceData;
    }

    class ViewHolder {
        public TextView titleLabel;
        public TextView detailLabel;
    }

    class InvoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no invoices the list still shows one row, the extra one. Otherwise it has one
            // row more than the data, so 3 invoices give 4 rows.
            if (mInvoiceData.size() == 0) {
                return 1;
            } else {
                return mInvoiceData.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with the branch in getView, so that a recycled convertView always has the
            // layout its position needs. With no data, position 0 equals size 0 and gets type 1.
            return position == mInvoiceData.size() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int i) {
            // Not used by the click handler, which reads mInvoiceData by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View rowView = null;
            ViewHolder viewHolder = null;

            // The extra row's layout is looked up only for text1, so its ViewHolder leaves
            // detailLabel null and only the title is set.
            if (mInvoiceData.size() == 0 ||
                (mInvoiceData.size() > 0 && mInvoiceData.size() == i)) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.activity_choose_invoice_row2, viewGroup, false);
                    viewHolder = new ViewHolder();
                    viewHolder.titleLabel = (TextView) rowView.findViewById(R.id.text1);
                    rowView.setTag(viewHolder);
                } else {
                    rowView = convertView;
                    viewHolder = (ViewHolder) rowView.getTag();
                }

                viewHolder.titleLabel.setText("แสดงความคิดเห็นอื่น ๆ");
            } else {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.activity_choose_invoice_row, viewGroup, false);
                    viewHolder = new ViewHolder();
                    viewHolder.titleLabel = (TextView) rowView.findViewById(R.id.text1);
                    viewHolder.detailLabel = (TextView) rowView.findViewById(R.id.text2);
                    rowView.setTag(viewHolder);
                } else {
                    rowView = convertView;
                    viewHolder = (ViewHolder) rowView.getTag();
                }

                // Here i is below size, because position size and the empty case both took the
                // branch above.
                InvoiceData data = mInvoiceData.get(i);

                if (data != null) {
                    viewHolder.titleLabel.setText(data.title);
                    viewHolder.detailLabel.setText(data.detail);
                }
            }

            return rowView;
        }
    }

    class ConnectApi extends AsyncTask<Void, Void, JSONArray> {

        /**
         * Created in onPreExecute on the main thread before doInBackground starts, and closed
         * again in onPostExecute.
         */
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ChooseInvoiceActivity.this);
            pd.setMessage("Processing...");
            pd.show();
            mDialogs.add(pd);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // Runs off the main thread. The cast expects getInvoice to return a JSONArray or null,
            // and a null result leaves the list as it was.
            return (JSONArray) Service.getInstance().getInvoice();
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Closed first, so the dialog goes away even when the result is null or cannot be
            // read.
            pd.dismiss();

            if (result != null) {
                try {
                    // The list is cleared only after a non-null response, so a failed fetch keeps
                    // the previous rows.
                    mInvoiceData.clear();
                    for (int i=0; i<result.length(); i++) {
                        try {
                            JSONObject invoiceJSON = result.getJSONObject(i);
                            InvoiceData memory = new InvoiceData();
                            memory.invoiceData = invoiceJSON;
                            // Each invoice must have invoice_id, invoice_date,
                            // branch_data.category_name and branch_data.branch_data.name. Any
                            // missing key throws a JSONException and skips only that invoice.
                            memory.title = "หมายเลขใบเสร็จ " + invoiceJSON.getString("invoice_id");
                            String category = invoiceJSON.getJSONObject("branch_data").getString("category_name");
                            String branchName = invoiceJSON.getJSONObject("branch_data").getJSONObject("branch_data").getString("name");
                            String visitDate = invoiceJSON.getString("invoice_date");
                            // The detail joins category, branch name and invoice_date with fixed
                            // words between them, and ends with a fixed note in parentheses.
                            memory.detail = category + "สาขา" + branchName + " เมื่อวันที่ " + visitDate + " (ได้รับแต้มจากการแสดงความคิดเห็น)";
                            mInvoiceData.add(memory);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Redraws once, after the whole array has been read. Invoices skipped by a
                    // parse error simply do not appear.
                    mInvoiceAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
