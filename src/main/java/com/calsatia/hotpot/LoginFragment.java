/*
 * Login page. The login button sends the typed username and password to Service.loginWith on a
 * background task. On success it tells the hosting activity through its LoginFragmentListener; on
 * failure it shows a toast and leaves the page as it is. The other two buttons open the
 * registration and forgotten-password screens. The host must implement LoginFragmentListener,
 * which onAttach checks, and the listener is dropped again on detach.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Login page shown on tab 1 while no token is stored. A successful login is reported to the
 * activity with loginEvent("login"), which swaps the page to the dashboard. Registering needs
 * nothing from here: RegisterActivity broadcasts "login.action", which Main already handles.
 */
public class LoginFragment extends Fragment {

    private LoginFragmentListener mListener;
    private EditText _username, _password;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        _username = (EditText) rootView.findViewById(R.id.usernameField);
        _password = (EditText) rootView.findViewById(R.id.passwordField);

        Button loginBtn = (Button) rootView.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values go out as typed, untrimmed and possibly empty; no local check runs
                // before the request.
                new ConnectApi().execute(_username.getText().toString(), _password.getText().toString());
            }
        });

        Button registerBtn = (Button) rootView.findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        });

        Button forgetBtn = (Button) rootView.findViewById(R.id.forgetBtn);
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ForgetPassword.class));
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails here at attach time with a readable message, not
        // later when a login result arrives.
        try {
            mListener = (LoginFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * params[0] is the username and params[1] the password.
     */
    class ConnectApi extends AsyncTask<String, Void, Boolean> {

        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            // getActivity() is read when the task starts, so the dialog belongs to the activity
            // hosting the fragment at that moment.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return Service.getInstance().loginWith(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result) {
                // "login" is the only command this fragment sends; the host decides from it to
                // swap the page.
                mListener.loginEvent("login");
            } else {
                Toast.makeText(getActivity(), "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface LoginFragmentListener {
        public void loginEvent(String command);
    }
}
