/*
 * Hosts the app's main screen: six swipeable pages mirrored one-to-one by action-bar tabs, plus a
 * popup that shows the first active special privilege fetched from the server. onCreate sets
 * things up in order: Service and Connector first, then the pager and tabs, event-bus and
 * local-broadcast registration, push-token upload, the first popup check and the location service.
 * onDestroy undoes the registrations and the timer. Login state, read through Service, decides
 * which fragment fills page 1, and login and logout broadcasts make the adapter rebuild that page.
 * The popup countdown uses one shared Timer that ticks every second on its own thread and posts
 * label updates to the UI thread.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calsatia.hotpot.locationbase.LocationBase;
import com.calsatia.hotpot.locationbase.LocationBaseAPI;
import com.calsatia.hotpot.locationbase.LocationBaseService;
import com.calsatia.hotpot.locationbase.SpecialPrivilegeFragment;
import com.calsatia.hotpot.locationbase.ViewSpecialPrivilege;
import com.calsatia.hotpot.push_notification.UpdatePoint;
import com.calsatia.hotpot.util.Connector;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Acts as the listener for its own action-bar tabs and as the callback target for the login,
 * promotion and privilege fragments, which report user choices back here so it can refresh the
 * pager or open detail activities.
 */
public class Main extends Activity implements ActionBar.TabListener,
        LoginFragment.LoginFragmentListener,
        PromotionFragment.PromotionFragmentListener,
        PrivilegeFragment.PrivilegeFragmentListener
{

    private static final String TAG = "MainActivity";

    // Google play system
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Fragments are created lazily in the adapter's getItem and cached in these fields, so a page
     * that is requested again gets the same instance. Page 1 alternates between mDashboardFragment
     * and mLoginFragment depending on login state.
     */
    private DashboardFragment mDashboardFragment;
    private LoginFragment mLoginFragment;
    private NewsFragment mNewsFragment;

    private PrivilegeFragment mMemberPrivilegeFragment;
    /**
     * Both this and mPromotionFragment are PromotionFragment instances, told apart only by the
     * module string given to newInstance: "event" for page 3 and "promotion" for page 2.
     */
    private PromotionFragment mEventFragment;
    private PromotionFragment mPromotionFragment;

    private SpecialPrivilegeFragment mSpecialPrivilegeFragment;

    MainSwipeViewAdapter mAdapter;
    BroadcastReceiver mLogoutReceiver, mLoginReceiver;
    ViewPager mViewPager;

    /**
     * Registered with the default EventBus in onCreate and delivered on the main thread. Dispatch
     * compares exact runtime classes, so a subclass of UpdatePoint or HasSpecialPrivilege would
     * match neither branch and be ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object model)
    {
        if(model.getClass() == UpdatePoint.class)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("การแจ้งเตือน");
            alert.setMessage(((UpdatePoint) model).message);
            alert.setPositiveButton(R.string.alert_positive_btn, null);
            alert.create().show();
        }
        else if(model.getClass() == LocationBaseAPI.HasSpecialPrivilege.class)
        {
            // A HasSpecialPrivilege event carries no data that is used here; it only triggers a
            // fresh server query through displayPopup.
            lastCheckSpecialPrivilege = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayPopup();
                }
            });
        }
    }

    /**
     * Cleared when a HasSpecialPrivilege event arrives and set to the current time whenever a
     * popup is actually shown.
     */
    Date lastCheckSpecialPrivilege = null;
    /**
     * Queries the server asynchronously for active special privileges, and the Retrofit callback
     * builds and shows the dialog. onFailure does nothing, so a network error leaves no popup and
     * triggers no retry.
     */
    void displayPopup()
    {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        LocationBaseAPI.API api = retrofit.create(LocationBaseAPI.API.class);
        Call<LocationBaseAPI.PrivilegeResult> call = api.getActiveSpecialPrivilege();
        call.enqueue(new Callback<LocationBaseAPI.PrivilegeResult>() {
            @Override
            public void onResponse(Response<LocationBaseAPI.PrivilegeResult> response) {

                // A popup appears only while Main is not finishing, when status is "ok" and the
                // result list is non-empty. Only the first entry is displayed.
                if(!isFinishing() && response.body() != null && response.body().status.equals("ok"))
                {
                    if(response.body().results.size() > 0) {

                        lastCheckSpecialPrivilege = new Date();

                        // Popup data
                        final Dialog dialog = new Dialog(Main.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.special_privilege_popup);
                        dialog.setCancelable(true);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                // Stops the shared timer unless a newer popup has taken it over.
                                if(countDownLabel == dialog.findViewById(R.id.countDownLabel)) stopTimer();
                            }
                        });
                        // setupDialog must run before show so that the label, image and button
                        // listener are in place. It also repoints the shared countDownLabel to
                        // this dialog, which is what the dismiss listener's comparison relies on.
                        setupDialog(dialog, response.body().results.get(0));

                        dialog.show();

                    }
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Shared popup state: countDownLabel and expireDate refer to the most recently set-up dialog,
     * and timer is the single ticker, null when stopped. A second popup therefore takes over a
     * running timer instead of starting another one.
     */
    TextView countDownLabel;
    Date expireDate;
    Timer timer;
    void setupDialog(final Dialog dialog, final LocationBaseAPI.PrivilegePackage data)
    {

        // Find child view
        TextView titleLabel = (TextView) dialog.findViewById(R.id.titleLabel);
        countDownLabel = (TextView) dialog.findViewById(R.id.countDownLabel);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);

        // Assign resource to child view

        // Title & Image
        titleLabel.setText(data.message);
        // The image field holds a server path that Connector turns into a full media URL. Picasso
        // shows the default square drawable until the download finishes.
        String imageUrl = Connector.generateMediaUrl(data.data.detail.image);
        Picasso
            .with(this)
            .load(imageUrl)
            .placeholder(R.drawable.default_square)
            .into(imageView); // Download image async

        // Set expire date
        expireDate = data.getExpireDate();
        // Ticks start at once and repeat every 1000 ms on the Timer's background thread. When a
        // timer is already running it is reused, and its ticks update the newer dialog because
        // countDownLabel and expireDate were just reassigned.
        if(timer == null) // Start timer only if none is running
        {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    renderLabel();
                }
            }, 0, 1000);
        }

        // button click event
        Button nextButton = (Button) dialog.findViewById(R.id.checkButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is stopped before dismissing, so the dismiss listener finds it already
                // null. The detail screen then opens for this privilege's id.
                stopTimer();
                dialog.dismiss();
                viewSpecialDetail(data.id);
            }
        });
    }

    /**
     * Repeated calls are harmless: after the first one the field is null and later calls do
     * nothing. Nulling the field also lets setupDialog start a new timer for a later popup.
     */
    void stopTimer(){
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called once per second from the timer thread. It only posts work to the UI thread, where
     * views may be touched.
     */
    void renderLabel(){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(expireDate != null)
                    {
                        // A null result from getCountDownTimer is treated as expiry: the label
                        // shows the expired text and the ticker stops. Any other string is
                        // prefixed and shown, and the next tick rewrites it.
                        String message = LocationBaseAPI.getCountDownTimer(expireDate);
                        if(message == null)
                        {
                            countDownLabel.setText("หมดเวลาแล้ว");
                            stopTimer();
                        }
                        else
                        {
                            countDownLabel.setText("ภายใน: "+ message);
                        }
                    }
                    else
                    {
                        // With no expire date the expired text is shown but the timer keeps
                        // running, so this branch repeats every second until the dialog is
                        // dismissed or the activity is destroyed.
                        countDownLabel.setText("หมดเวลาแล้ว");
                    }
                }
            });
        }
        catch (Exception e)
        {
            stopTimer();
        }
    }

    /**
     * The privilege id is passed under the "eventId" extra key, so the receiving activity has to
     * read that same key.
     */
    void viewSpecialDetail(int eventId)
    {
        Intent intent = new Intent(this, ViewSpecialPrivilege.class);
        intent.putExtra("eventId", eventId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Service and Connector are initialised before anything in onCreate that checks login
        // state or builds network calls; the adapter and displayPopup both do this later in the
        // method.
        Service.getInstance().init(this);

        // Application context connector
        Connector.getInstance().initialContext(this);

        FacebookSdk.sdkInitialize(this);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle("HOT POT");

        // Events
        EventBus.getDefault().register(this);

        // Tabs & Swipe Views
        mAdapter = new MainSwipeViewAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        // Keeps the tabs in step with swiping: selecting page i selects tab i, which calls
        // onTabSelected and then setCurrentItem on the page already shown. Page 5 is the
        // member-privilege page; for a guest a toast appears while it is being scrolled over and
        // again when it is selected.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if(position == 5)
                {
                    if(Service.getInstance().isLoggedIn() == false)
                    {
                        Toast.makeText(Main.this, "สิทธิพิเศษสำหรับสมาชิกเท่านั้น", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onPageSelected(int position) {
                actionBar.selectTab(actionBar.getTabAt(position));

                if(position == 5)
                {
                    if(Service.getInstance().isLoggedIn() == false)
                    {
                        Toast.makeText(Main.this, "สิทธิพิเศษสำหรับสมาชิกเท่านั้น", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Action bar tabs
        for(int i = 0; i < mAdapter.getCount(); i++ )
        {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setCustomView(R.layout.tab_layout);
            ImageView view = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
            TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
            title.setText(mAdapter.getPageTitle(i));
            tab.setTabListener(this);
            tab.setTag("" + i);
            actionBar.addTab(tab);
        }

        // Logout
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLogoutReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Logout
                        try {
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new IntentFilter("logout.action"));
        // Login
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLoginReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Login
                        try {
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new IntentFilter("login.action"));


        try {

            // The current push token is sent on every launch. Any exception is only logged, so
            // startup carries on.
            String token = FirebaseInstanceId.getInstance().getToken();
            Connector.getInstance().forceUpdateToken(token);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show check special privilege
        displayPopup();

        // Starts the location-based background service and refreshes branch data; neither result
        // is used in this activity.
        Intent intent = new Intent(getBaseContext(), LocationBaseService.class);
        startService(intent);

        LocationBase.getDefault().updateBranchData();


    }

    /**
     * Undoes onCreate's registrations and stops the popup countdown.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tag was set to the decimal page index when the tab was built. For example, "3"
        // parses to 3 and shows the event page.
        int index = Integer.parseInt((String) tab.getTag());
        mViewPager.setCurrentItem(index);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * FragmentStatePagerAdapter saves and removes off-screen pages, but getItem returns the
     * instances cached in Main, so a page that is recreated reuses the same fragment object.
     */
    public class MainSwipeViewAdapter extends FragmentStatePagerAdapter
    {
        public Boolean flagReloadLogin = false;

        public MainSwipeViewAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Page order is 0 news, 1 dashboard or login, 2 promotions, 3 events, 4 special
            // privileges and 5 member privileges. Any other position falls through and returns
            // null.
            if(position == 0)
            {
                if(mNewsFragment == null)
                {
                    mNewsFragment = NewsFragment.newInstance(Main.this);
                }
                fragment = mNewsFragment;
            }
            else if(position == 1)
            {
                // For example, after logout the dashboard at page 1 reports POSITION_NONE, and
                // this call then returns the cached LoginFragment, or a new one, in its place.
                if(Service.getInstance().isLoggedIn())
                {
                    if(mDashboardFragment == null)
                    {
                        mDashboardFragment = DashboardFragment.newInstance();
                    }
                    fragment = mDashboardFragment;
                }
                else
                {
                    if(mLoginFragment == null)
                    {
                        mLoginFragment = LoginFragment.newInstance();
                    }
                    fragment = mLoginFragment;
                }
            }
            else if(position == 2)
            {
                if(mPromotionFragment == null)
                {
                    mPromotionFragment = PromotionFragment.newInstance("promotion");
                }
                fragment = mPromotionFragment;
            }
            else if(position == 3)
            {
                if(mEventFragment == null)
                {
                    mEventFragment = PromotionFragment.newInstance("event");
                }
                fragment = mEventFragment;
            }
            else if(position == 4)
            {
                if(mSpecialPrivilegeFragment == null)
                {
                    mSpecialPrivilegeFragment = SpecialPrivilegeFragment.newInstance();
                }
                fragment = mSpecialPrivilegeFragment;
            }
            else if(position == 5)
            {
                if(mMemberPrivilegeFragment == null)
                {
                    mMemberPrivilegeFragment = PrivilegeFragment.newInstance("member");
                }
                fragment = mMemberPrivilegeFragment;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // The check compares exact classes, so only these two fragment types are reported as
            // gone, and that is what lets page 1 switch between them.
            if(object.getClass() == LoginFragment.class || object.getClass() == DashboardFragment.class)
            {
                return POSITION_NONE;
            }

            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // This count must match the six branches in getItem, the six titles below and the tab
            // loop in onCreate.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_notice);
                    break;
                case 1:
                    title = getString(R.string.title_member);
                    break;
                case 2:
                    title = getString(R.string.title_promotion);
                    break;
                case 3:
                    title = getString(R.string.title_event);
                    break;
                case 4:
                    title = getString(R.string.title_privilege);
                    break;
                case 5:
                    title = getString(R.string.title_member_privilege);
                    break;
            }
            return title;
        }

    }

    /**
     * Callback from LoginFragment. Only the "login" command refreshes the pager, which swaps page
     * 1 to the dashboard.
     */
    @Override
    public void loginEvent(String command) {
        if(command.equals("login"))
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the detail screen for a promotion or an event. The module string goes under the "mode"
     * key and the item under "data" as a Serializable.
     */
    @Override
    public void SelectPromotion(String module, PackPromotion data) {
        Intent intent = new Intent(this, ViewPromotion.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        bundle.putString("mode", module);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void SelectPrivilege(PackPrivilege data) {
        Intent intent = new Intent(this, ViewPrivilege.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean returnValue = false;
        // The "more" menu item opens MoreActivity, and a logout started there comes back to this
        // activity as a broadcast.
        if (item.getItemId() == R.id.action_more) {
            Intent intent = new Intent(this, MoreActivity.class);
            startActivity(intent);
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}
