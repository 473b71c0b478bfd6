/*
 * Shows the member card dashboard: name, card number, points, coins and expiry date, plus buttons
 * that open the card, the profile, the privileges and a QR scanner. Every server call goes through
 * ConnectApi. Its first argument picks one of three commands, getCard, submitNewCard or checkCode,
 * and its onPostExecute updates the views for that command. Four state methods build on each other
 * to set the card's look, and the buy button's tag, new or renew, which they leave behind, decides
 * which dialog a tap opens. A card fetch runs when the view is created, after an accepted new-card
 * code, and whenever an UpdatePoint event arrives over EventBus.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatia.hotpot.push_notification.UpdatePoint;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment {

    private TextView _pointTitle;
    private TextView _nameLabel;
    private TextView _cardNoLabel;
    private TextView _potValue;
    private TextView _pointValue;
    private TextView _pointExpired;
    private Button _buyCardBtn;
    private ImageView _card;
    /**
     * card_no of the loaded card. Null means no active card, and while it is null the show-card
     * button does nothing.
     */
    private String _memberCode;
    /**
     * Request code that links the QR scanner's result back to onActivityResult.
     */
    private int SCAN_CODE = 234;
    /**
     * Passed to ShowCardActivity. expiredCard sets it true and activeCard sets it false.
     */
    private boolean isExpired = false;
    /**
     * When true, ConnectApi shows a progress dialog. Only doRenewCard sets it, for the one task it
     * starts.
     */
    private boolean isShowLoading = false;

    public DashboardFragment() {
        // Required empty public constructor
    }

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        Button showCardBtn = (Button) rootView.findViewById(R.id.showCardBtn);
        showCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_memberCode != null) {
                    Intent intent = new Intent(getActivity(), ShowCardActivity.class);
                    intent.putExtra("memberId", _memberCode);
                    intent.putExtra("isExpired", Boolean.valueOf(isExpired));
                    startActivity(intent);
                }
            }
        });

        ImageButton profileBtn = (ImageButton) rootView.findViewById(R.id.menuProfile);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(intent);
            }
        });

        ImageButton privilegeBtn = (ImageButton) rootView.findViewById(R.id.menuPrivilege);
        privilegeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MemberPrivilegeActivity.class);
                startActivity(intent);
            }
        });

        ImageButton scanCodeBtn = (ImageButton) rootView.findViewById(R.id.menuScanQR);
        scanCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), QRScannerActivity.class);
                // The scanned code returns through onActivityResult under request code SCAN_CODE.
                startActivityForResult(intent, SCAN_CODE);
            }
        });

        _nameLabel = (TextView) rootView.findViewById(R.id.memberName);
        _cardNoLabel = (TextView) rootView.findViewById(R.id.memberId);
        _card = (ImageView) rootView.findViewById(R.id.memberCard);
        _pointTitle = (TextView) rootView.findViewById(R.id.pointTitle);
        _pointValue = (TextView) rootView.findViewById(R.id.pointLabel);
        _potValue = (TextView) rootView.findViewById(R.id.potLabel);
        _pointExpired = (TextView) rootView.findViewById(R.id.pointExpired);

        _buyCardBtn = (Button) rootView.findViewById(R.id.buyCardBtn);
        _buyCardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tag is set by deactiveCard or needRenewCard. A renew tag only shows a
                // notice, while any other tag opens a prompt for a reference code to activate a
                // card.
                if (_buyCardBtn.getTag().equals("renew")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.alert_title_message);
                    alert.setMessage(R.string.dashboard_renew);
                    alert.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog .dismiss();
                        }
                    });
                    alert.create().show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.dashboard_renew_title);
                    alert.setMessage(R.string.dashboard_new);
                    final EditText input = new EditText(getActivity());
                    alert.setView(input);
                    alert.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The keyboard is hidden from the dialog's EditText before doRenewCard
                            // starts, so it does not stay open over the loading dialog or the
                            // result.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            input.requestFocus();
                            imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            input.clearFocus();
                            doRenewCard(input.getText().toString());
                        }
                    });
                    alert.setNegativeButton(R.string.alert_negative_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        });

        // Puts the views into the no-card state and gives the buy button its first tag, so a tap
        // before the fetch returns still has a tag to compare.
        deactiveCard();



        // No loading dialog appears for this fetch, because isShowLoading is false outside
        // doRenewCard.
        ConnectApi con = new ConnectApi();
        con.execute("getCard");

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and other request codes are ignored.
        if(requestCode == SCAN_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("code");
                ConnectApi con = new ConnectApi();
                con.execute("checkCode", result);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stays registered while the fragment is attached, so onMessageEvent only receives events
        // while an activity holds the fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    private void doRenewCard(String refCode) {
        // An empty code starts no request and only shows an alert asking for the reference code.
        if (refCode.length() > 0) {
            // AsyncTask.execute calls onPreExecute on this thread before it returns, so the flag
            // is read while it is still true. Resetting it right after keeps later tasks without a
            // dialog.
            this.isShowLoading = true;
            ConnectApi con = new ConnectApi();
            con.execute("submitNewCard", refCode);
            this.isShowLoading = false;
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("กรุณาใส่รหัสอ้างอิง");
            alert.setMessage("รหัสที่ได้จากการสมัครสมาชิก");
            alert.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog .dismiss();
                }
            });

            alert.create().show();
        }
    }

    /**
     * Base state for a card in use: details shown, buy button hidden, and not expired. It leaves
     * the button's tag unchanged.
     */
    protected void activeCard() {
        _card.setImageResource(R.drawable.member_card);
        _nameLabel.setVisibility(View.VISIBLE);
        _cardNoLabel.setVisibility(View.VISIBLE);
        _pointValue.setVisibility(View.VISIBLE);
        _pointExpired.setVisibility(View.VISIBLE);
        _buyCardBtn.setVisibility(View.INVISIBLE);
        isExpired = false;
    }

    /**
     * An active card whose buy button is shown again as a renewal and tagged renew.
     */
    protected void needRenewCard() {
        activeCard();
        _buyCardBtn.setVisibility(View.VISIBLE);
        _buyCardBtn.setText("ต่ออายุบัตรสมาชิก");
        _buyCardBtn.setTag("renew");
    }

    /**
     * Builds on needRenewCard, then swaps in the non-member image and replaces the expiry line.
     * getCard writes the date before choosing a state, so this text replaces it.
     */
    protected void expiredCard() {
        needRenewCard();
        _card.setImageResource(R.drawable.non_member_card);
        _pointExpired.setText("บัตรหมดอายุ กรุณาต่ออายุก่อนใช้สิทธิ");
        _buyCardBtn.setText("ต่ออายุบัตรสมาชิก");
        _buyCardBtn.setTag("renew");
        isExpired = true;
    }

    /**
     * Hides the member details and tags the button new. Clearing _memberCode also turns the
     * show-card button into a no-op.
     */
    protected void deactiveCard() {
        _card.setImageResource(R.drawable.non_member_card);
        _nameLabel.setVisibility(View.INVISIBLE);
        _cardNoLabel.setVisibility(View.INVISIBLE);
        _pointValue.setVisibility(View.INVISIBLE);
        _pointExpired.setVisibility(View.INVISIBLE);
        _buyCardBtn.setVisibility(View.VISIBLE);
        _pointTitle.setText("ไม่มีคะแนนสะสม");
        _buyCardBtn.setText("เปิดใช้งานบัตรสมาชิก");
        _buyCardBtn.setTag("new");
        _memberCode = null;
    }

    /**
     * Runs on the main thread for each UpdatePoint posted to the default EventBus, and fetches the
     * card again without a loading dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdatePoint model) {
        ConnectApi con = new ConnectApi();
        con.execute("getCard");
    }

    class ConnectApi extends AsyncTask<Object, Void, Object> {

        protected ProgressDialog pd = null;
        /**
         * Set in doInBackground and read in onPostExecute to choose how the result is handled.
         */
        protected String command = null;

        @Override
        protected void onPreExecute() {
            if (isShowLoading) {
                pd = new ProgressDialog(getActivity());
                pd.setMessage("Processing...");
                pd.show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object card = null;

            // params[0] is the command, and submitNewCard and checkCode also read the code from
            // params[1]. An unknown command returns null.
            this.command = (String) params[0];

            if (this.command.equals("getCard")) {
                card = Service.getInstance().getCard();
            } else if (this.command.equals("submitNewCard")) {
                String code = (String) params[1];
                card = Service.getInstance().submitNewCard(code);
            } else if (this.command.equals("checkCode")) {
                String code = (String) params[1];
                card = Service.getInstance().checkQRCode(code);
            }

            return card;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (pd != null) {
                pd.dismiss();
            }
            // A fragment that has left its activity shows nothing more.
            if (getActivity() == null) {
                return;
            }
            if (this.command.equals("getCard")) {
                getCard(result);
            } else if (this.command.equals("submitNewCard")) {
                // true means the code was accepted, and a new getCard fetch then redraws the
                // dashboard with the new card. false shows an invalid-code alert.
                if ((Boolean) result == true) {
                    ConnectApi con = new ConnectApi();
                    con.execute("getCard");
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("รหัสอ้างอิงไม่ถูกต้อง");
                    alert.setMessage("รหัสอ้างอิงไม่ถูกต้อง กรุณาลองใหม่อีกครั้ง");
                    alert.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog .dismiss();
                        }
                    });

                    alert.create().show();
                }
            } else if (this.command.equals("checkCode")) {
                // checkCode returns a message string, which is shown for a long time. A null
                // result shows a generic retry toast instead.
                String message = (String) result;
                if(message != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "ไม่สามารถดำเนินการได้ กรุณาลองอีกครั้ง", Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected void getCard(Object result) {
            // A null result leaves every view as it was.
            if (result != null) {
                JSONObject card = (JSONObject) result;
                try {
                    // Views are filled before the status is read. A missing key or a bad date
                    // stops partway and keeps what was already set, _memberCode included.
                    _memberCode = card.getString("card_no");
                    _nameLabel.setText("คุณ " + card.getString("name"));
                    _cardNoLabel.setText("รหัสสมาชิก " + _memberCode);

                    // The input pattern expects a date and a time separated by a space and
                    // followed by a numeric zone offset such as +0700. The output keeps only day,
                    // month and year.
                    DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    Date expired = inputFormat.parse(card.getString("expired_date"));
                    DateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
                    String expired_date = outFormat.format(expired);

                    _pointTitle.setText("คะแนนสะสม");
                    // Locale.US groups thousands with commas, so a point value of 12345 shows as
                    // 12,345 Pt.
                    _pointValue.setText(NumberFormat.getNumberInstance(Locale.US).format(card.getInt("point")) + " Pt");
                    _potValue.setText(NumberFormat.getNumberInstance(Locale.US).format(card.getInt("coin")) + " Pot");
                    _pointExpired.setText("วันหมดอายุ " + expired_date);

                    // normal, renew and expired each pick a card state. Any other status falls
                    // back to the no-card state and clears _memberCode.
                    if (card.getString("status").equals("normal")) {
                        activeCard();
                    } else if (card.getString("status").equals("renew")) {
                        needRenewCard();
                    } else if (card.getString("status").equals("expired")) {
                        expiredCard();
                    } else {
                        deactiveCard();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
