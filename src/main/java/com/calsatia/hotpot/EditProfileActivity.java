/*
 * Profile editing screen. onCreate binds the form fields and at once starts a background load,
 * whose JSONObject result fills the form through showProfile. The save button gathers the fields
 * into a key map in doSave and sends it through a second background task. Both directions use the
 * same server keys, so a key renamed in one place must be renamed in the other. The inner
 * ConnectApi task runs the Service call off the main thread, shows a progress dialog meanwhile and
 * reports the outcome with a toast.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the profile from Service.getProfile and saves it with Service.updateProfile, under the
 * same keys RegisterActivity registers. Gender is sent as "male" or "female".
 */
public class EditProfileActivity extends Activity {

    /**
     * Field names follow the layout, not the server keys: _tumbon travels as district and _career
     * as place.
     */
    private EditText _name, _lastname, _email, _phone, _birthday, _career;
    private EditText _address, _tumbon, _amphur, _province, _zip;
    private RadioButton _male, _female;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        _name = (EditText) findViewById(R.id.nameField);
        _lastname = (EditText) findViewById(R.id.lastnameField);
        _email = (EditText) findViewById(R.id.emailField);
        _phone = (EditText) findViewById(R.id.phoneField);
        _birthday = (EditText) findViewById(R.id.birthdayField);
        _male = (RadioButton) findViewById(R.id.maleRadio);
        _female = (RadioButton) findViewById(R.id.femaleRadio);
        _career = (EditText) findViewById(R.id.careerField);
        _address = (EditText) findViewById(R.id.addressField);
        _tumbon = (EditText) findViewById(R.id.tumbonField);
        _amphur = (EditText) findViewById(R.id.ampherField);
        _province = (EditText) findViewById(R.id.provinceField);
        _zip = (EditText) findViewById(R.id.zipField);

        Button saveBtn = (Button) findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // The load runs on every create, so a recreated activity fetches the profile again and its
        // result overwrites whatever the fields hold.
        new ConnectApi().execute("load");
    }

    /**
     * Every field is sent as text, empty ones included, so the map always carries eleven text keys
     * plus gender.
     */
    private void doSave() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("first_name", _name.getText().toString());
        param.put("last_name", _lastname.getText().toString());
        param.put("email", _email.getText().toString());
        param.put("mobile", _phone.getText().toString());
        param.put("birthday", _birthday.getText().toString());
        param.put("address", _address.getText().toString());
        param.put("province", _province.getText().toString());
        param.put("amphur", _amphur.getText().toString());
        param.put("district", _tumbon.getText().toString());
        param.put("postcode", _zip.getText().toString());
        param.put("place", _career.getText().toString());
        // Anything but a checked male radio sends female, including the case where neither radio
        // is checked.
        param.put("gender", _male.isChecked() ? "male" : "female");
        new ConnectApi().execute("save", param);
    }

    /**
     * optString gives an empty string for a missing key, so an absent value clears its field
     * instead of throwing.
     */
    private void showProfile(JSONObject data) {
        _name.setText(data.optString("first_name"));
        _lastname.setText(data.optString("last_name"));
        _email.setText(data.optString("email"));
        _phone.setText(data.optString("mobile"));
        _birthday.setText(data.optString("birthday"));
        _address.setText(data.optString("address"));
        _province.setText(data.optString("province"));
        _amphur.setText(data.optString("amphur"));
        _tumbon.setText(data.optString("district"));
        _zip.setText(data.optString("postcode"));
        _career.setText(data.optString("place"));
        // An empty or unknown gender leaves both radios as they were.
        if (data.optString("gender").equals("male")) {
            _male.setChecked(true);
        } else if (data.optString("gender").equals("female")) {
            _female.setChecked(true);
        }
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
     * params[0] is "load" or "save"; "save" also takes the parameter map. The result is the
     * profile JSONObject for "load" and a Boolean for "save".
     */
    class ConnectApi extends AsyncTask<Object, Void, Object> {

        protected ProgressDialog pd = null;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        protected String command = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(EditProfileActivity.this);
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Object doInBackground(Object... params) {
            command = (String) params[0];
            // Any command other than load is handled as a save and needs params[1] to be the map
            // built by doSave.
            if (command.equals("load")) {
                return Service.getInstance().getProfile();
            }
            return Service.getInstance().updateProfile((Map<String, Object>) params[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (command.equals("load")) {
                // A null load result is handled as a failed fetch: the retry toast shows and the
                // form keeps its contents.
                if (result != null) {
                    showProfile((JSONObject) result);
                } else {
                    Toast.makeText(EditProfileActivity.this, "ไม่สามารถโหลดข้อมูลได้ กรุณาลองใหม่", Toast.LENGTH_SHORT).show();
                }
            } else if (Boolean.TRUE.equals(result)) {
                Toast.makeText(EditProfileActivity.this, "บันทึกข้อมูลเรียบร้อย", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditProfileActivity.this, "ไม่สามารถบันทึกข้อมูลได้ กรุณาลองใหม่", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
