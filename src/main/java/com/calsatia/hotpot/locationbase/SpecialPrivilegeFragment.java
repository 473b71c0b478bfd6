/*
 * Shows the active special privileges in a RecyclerView, each row with a live countdown to its
 * expiry, and opens the detail screen for a row that has not expired. The adapter fetches the list
 * when the fragment is constructed, when its view is created, and whenever a
 * ReloadSpecialPrivilege event arrives. Each fetch replaces the rows and toggles the empty label.
 * Each ViewHolder runs its own Timer that ticks every second and posts label updates to the UI
 * thread. The timer stops once the countdown reports expiry or the activity is no longer
 * reachable.
 */
package com.calsatia.hotpot.locationbase;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatia.hotpot.R;
import com.calsatia.hotpot.util.Connector;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SpecialPrivilegeFragment extends Fragment {

    /**
     * Built by the field initializer, so it already exists when the constructor calls loadData.
     */
    PrivilegeAdapter mAdapter = new PrivilegeAdapter();
    /**
     * Stays null until onCreateView, which is why the load callback checks it.
     */
    TextView emptyLabel;

    public SpecialPrivilegeFragment() {
        // Starts fetching before any view exists, so the response may land first.
        mAdapter.loadData();
    }

    public static SpecialPrivilegeFragment newInstance() {
        return new SpecialPrivilegeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. Events can still arrive while the view is
        // destroyed but the fragment lives.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationBaseAPI.ReloadSpecialPrivilege event){
        mAdapter.loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_privilege, container, false);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyLabel = (TextView)view.findViewById(R.id.non_list);
        // Hidden until a response decides whether the list is empty.
        emptyLabel.setVisibility(View.GONE);
        // A second request. Each response clears mData first, so whichever lands last decides the
        // rows.
        mAdapter.loadData();
        return view;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        TextView titleLabel;
        TextView countDownLabel;
        TextView detailLabel;


        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            countDownLabel = (TextView)itemView.findViewById(R.id.countDownLabel);
            detailLabel = (TextView)itemView.findViewById(R.id.detailLabel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No position while the list is being refreshed, so such a tap is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mAdapter.onClickItem(getAdapterPosition());
                    }
                }
            });
        }

        /**
         * One Timer per holder. A recycled holder keeps its running timer and only gets a new
         * expireDate.
         */
        private Timer timer;
        private Date expireDate;

        /**
         * The timer starts only when none is running. Rebinding just swaps the date, and the next
         * tick shows it. The first tick is immediate (delay 0), then one follows every 1000 ms.
         * After the timer has stopped on expiry, the next bind starts a new one.
         */
        void setExpireDate(Date expireDate) {
            this.expireDate = expireDate;
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        renderLabel();
                    }
                },0,1000);
            }
        }

        void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Runs on the Timer thread, so the TextView is touched only inside runOnUiThread. If the
         * fragment is detached, getActivity() returns null and the resulting exception stops the
         * timer.
         */
        void renderLabel() {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (expireDate != null) {
                            String message = LocationBaseAPI.getCountDownTimer(expireDate);
                            // Null means under a second remains or the deadline has passed. The
                            // label switches to the expired text and the ticking ends.
                            if (message == null) {
                                countDownLabel.setText("หมดเวลาแล้ว");
                                stopTimer();
                            }else {
                                countDownLabel.setText("หมดเวลาใน: " + message);
                            }
                        }else {
                            // A null date, such as from a failed parse, shows the expired text but
                            // leaves the timer running. The check is repeated every second.
                            countDownLabel.setText("หมดเวลาแล้ว");
                        }
                    }
                });

            } catch (Exception e) {
                stopTimer();
            }
        }
    }

    private class PrivilegeAdapter extends RecyclerView.Adapter<ViewHolder> {

        void loadData() {
            Retrofit retrofitClient = Connector.getInstance().getRetrofit();
            LocationBaseAPI.API api = retrofitClient.create(LocationBaseAPI.API.class);
            Call<LocationBaseAPI.PrivilegeResult> call = api.getActiveSpecialPrivilege();
            call.enqueue(new Callback<LocationBaseAPI.PrivilegeResult>() {
                @Override
                public void onResponse(Response<LocationBaseAPI.PrivilegeResult> response) {
                    // An error status has no body and is left alone, as a failed request is.
                    if (response.body() == null) {
                        return;
                    }
                    // Cleared before the status check, so any status other than "ok" empties the
                    // list.
                    mData.clear();
                    if (response.body().status.equals("ok")) {
                        mData.addAll(response.body().results);
                    }

                    // the response may arrive before the view has been created
                    if (emptyLabel != null) {
                        if (mData.size() > 0) {
                            emptyLabel.setVisibility(View.GONE);
                        }else {
                            emptyLabel.setVisibility(View.VISIBLE);
                        }
                    }

                    // Rebinds every row, which also hands each holder its new expiry date.
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }

        List<LocationBaseAPI.PrivilegePackage> mData = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.special_privilege_row, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Expects data and data.detail to be present on every row.
            LocationBaseAPI.PrivilegePackage row = mData.get(position);
            holder.titleLabel.setText(row.data.detail.topic);
            holder.setExpireDate(row.getExpireDate());
            // The HTML detail is reduced to plain text with newlines removed, so it reads as one
            // line.
            holder.detailLabel.setText(Html.fromHtml(row.data.detail.detail).toString().replace("\n", ""));

            // Connector turns the thumb path into a full URL. The placeholder shows while the
            // image loads or if it fails.
            String imageUrl = Connector.generateMediaUrl(row.data.detail.thumb);
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(R.drawable.default_square)
                    .into(holder.imageView);

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        void onClickItem(int position) {
            // The expiry is parsed again on each tap. A past expiry shows a toast and does not
            // navigate.
            if (mData.get(position).getExpireDate().getTime() < new Date().getTime()){
                Toast.makeText(getActivity(), "สิทธิพิเศษนี้หมดอายุแล้ว", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(getActivity(), ViewSpecialPrivilege.class);
            // The package id is what ViewSpecialPrivilege receives as "eventId".
            intent.putExtra("eventId", mData.get(position).id);
            startActivity(intent);
        }
    }
}
