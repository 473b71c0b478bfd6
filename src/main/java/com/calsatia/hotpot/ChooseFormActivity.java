/*
 * Fetches the list of feedback forms from the "comment" endpoint through the Retrofit instance
 * held by Connector and shows their names in a RecyclerView. Tapping a row opens CommentActivity
 * and passes only the row position. If the request fails, the list stays empty without a message.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatia.hotpot.util.Connector;

import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.http.GET;

public class ChooseFormActivity extends Activity {

    FormAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_form);
        if (getActionBar()!=null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.feedback_form_title);
        }

        mAdapter = new FormAdapter();
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The request is asynchronous; until data is set, getItemCount returns 0 and the list
        // shows nothing.
        loadForm();
    }

    private void loadForm()
    {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        API service = retrofit.create(API.class);
        Call<CommentResponse> call = service.getCommentForm();
        call.enqueue(new Callback<CommentResponse>() {
            @Override
            public void onResponse(Response<CommentResponse> response) {
                // An HTTP error status has no body and is taken as a failure.
                if (response.body() == null) return;
                mAdapter.setData(response.body().data);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Only the position is passed, so CommentActivity has to find the matching form by that index
     * on its own.
     */
    private void chooseRow(int index)
    {
        final Intent intent = new Intent(this,CommentActivity.class);
        intent.putExtra("index",index);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Does not return true; the call still falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public interface API {
        @GET("comment")
        Call<CommentResponse> getCommentForm();
    }

    /**
     * Shape of the response body; only data is read here.
     */
    public class CommentResponse {
        public String result;
        public List<ChooseFormActivity.Comment> data;
    }

    public class Comment {
        public String name;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextLabel = (TextView)itemView.findViewById(R.id.text1);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects the current adapter
                    // order.
                    chooseRow(getAdapterPosition());
                }
            });
        }

    }

    public class FormAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<Comment> mItems;

        public void setData(List<Comment> data)
        {
            mItems = data;
        }

        public Comment getForm(int index)
        {
            return mItems.get(index);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_choose_form_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Names are trimmed, so surrounding whitespace in the response does not show in the
            // row.
            holder.mTextLabel.setText(mItems.get(position).name.trim());
        }

        @Override
        public int getItemCount() {
            // Before the first response, mItems is null and the count is 0.
            return mItems!=null? mItems.size() : 0;
        }
    }
}
