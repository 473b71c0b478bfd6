/*
 * Runs a registration screen that collects account, contact and address fields, checks them, and
 * submits them to the server on a background task. The connect button starts a Facebook login
 * whose result arrives through onActivityResult and callbackManager; the login callback then runs
 * a Graph "me" request that fills the name and email fields, stores the Facebook id in _fbuid and
 * loads the profile picture. The options menu item runs doRegister, which broadcasts a login
 * refresh, validates, builds a parameter map and starts ConnectApi. That task keeps its progress
 * dialog in a field that onDestroy can dismiss, and on success it broadcasts again and closes the
 * screen.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	private Button _connectBtn;
	private ImageView _profileImage;
	private EditText _username, _password, _name, _lastname, _email, _phone, _birthday;
	private Spinner _gender, _career;
	private EditText _address, _tumbon, _amphur;
	private Spinner _province;
	private EditText _zip;
	
	/**
	 * Facebook user id, null until a Graph lookup sets it; only a non-null value is sent as
	 * "fbuid".
	 */
	private String _fbuid;
	
	/**
	 * Holds the latest task started by doRegister so onDestroy can cancel it; each submit replaces
	 * it, and earlier tasks are no longer reachable here.
	 */
	private ConnectApi _registerTask;
	
	/**
	 * Receives login results forwarded from onActivityResult; without that forwarding the callback
	 * registered in onCreate never runs.
	 */
	private CallbackManager callbackManager; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		_connectBtn = (Button) findViewById(R.id.connectBtn);
		_profileImage = (ImageView) findViewById(R.id.accountImage);
		_username = (EditText) findViewById(R.id.usernameField);
		_password = (EditText) findViewById(R.id.passwordField);
		_name = (EditText) findViewById(R.id.nameField);
		_lastname = (EditText) findViewById(R.id.lastnameField);
		_email = (EditText) findViewById(R.id.emailField);
		_phone = (EditText) findViewById(R.id.phoneField);
		_birthday = (EditText) findViewById(R.id.birthdayField);
		_gender = (Spinner) findViewById(R.id.genderField);
		_career = (Spinner) findViewById(R.id.careerField);
		_address = (EditText) findViewById(R.id.addressField);
		_tumbon = (EditText) findViewById(R.id.tumbonField);
		_amphur = (EditText) findViewById(R.id.ampherField);
		_province = (Spinner) findViewById(R.id.provinceField);
		_zip = (EditText) findViewById(R.id.zipField);
		
		_connectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result comes back as an activity result, not here, so nothing happens after
				// this call until onActivityResult passes it on.
				LoginManager.getInstance().logInWithReadPermissions(RegisterActivity.this, Arrays.asList("public_profile", "email"));
			}
			
		});
		
		// One Calendar is shared by every opening of the date picker, so the dialog reopens on the
		// last chosen date rather than on today.
		final Calendar calendar = Calendar.getInstance();
		
		_birthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
									
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						calendar.set(Calendar.YEAR, year);
						// The picker's month is zero-based like Calendar.MONTH, so no adjustment
						// is needed; picking 5 March 1990 gives month 2 and the text "1990-03-05".
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						
						String dateFormat = "yyyy-MM-dd";
					    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
						_birthday.setText(sdf.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
				
			}
		});
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		callbackManager = CallbackManager.Factory.create();
		
		// Initialization runs only if the SDK is not already set up, so reopening the screen does
		// not repeat it.
		if(!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(getApplicationContext());
		}
		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					public void onCompleted(JSONObject object, GraphResponse response) {
						// A failed lookup gives no object, and the form is left as it is.
						if(object == null) return;
						try {
							// getString throws when "id" is missing, which skips the remaining
							// fields; optString gives an empty string for a missing name or email,
							// for example when the email permission was refused.
							_fbuid = object.getString("id");
							_name.setText(object.optString("first_name"));
							_lastname.setText(object.optString("last_name"));
							_email.setText(object.optString("email"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					  
						// Asks the Graph picture endpoint for a 128 by 128 square image; LoadImage
						// receives the target view and the URL as its two parameters.
						String profilePicturePath = "https://graph.facebook.com/" + _fbuid + "/picture?type=square&width=128&height=128";  			  
						new LoadImage().execute(_profileImage, profilePicturePath);
					}
				});
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(FacebookException error) {
				error.printStackTrace();
			}
			
		});  
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login activity's result to the Facebook SDK, which then calls the onSuccess,
		// onCancel or onError callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// A registration still running belongs to this screen: its dialog closes and its result
		// is dropped.
		if(_registerTask != null) {
			// cancel(false) lets the server call finish, but AsyncTask then skips onPostExecute,
			// so no alert is shown on a destroyed activity.
			_registerTask.cancel(false);
			if(_registerTask.pd != null) _registerTask.pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) 
        {
            // The up arrow closes the screen; the action_settings item is what submits the form.
            case android.R.id.home:
                finish();
            break;
            case R.id.action_settings:
                doRegister();
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	/**
	 * Checks fields in a fixed order and focuses the first one that fails. Only a bad email shows
	 * a toast; other failures rely on the caller's generic alert. The username must be 4 to 32
	 * characters and the password 6 to 32, and other text fields must be non-empty. An empty email
	 * already fails the regex, so the later empty-email branch is not reached. Spinners are not
	 * checked.
	 */
	private boolean validateRegister() {
		
		if(!isEmailValid(_email.getText().toString())) {
			Toast.makeText(this, "รูปแบบอีเมล์ไม่ถูกต้อง", Toast.LENGTH_SHORT).show();
			_email.requestFocus();
		}else if(_username.getText().toString().length() < 4 || _username.getText().toString().length() > 32) {
			_username.requestFocus();
		}else if(_password.getText().toString().length() < 6 || _password.getText().toString().length() > 32) {
			_password.requestFocus();
		}else if(_name.getText().toString().length() == 0) {
			_name.requestFocus();
		}else if(_lastname.getText().toString().length() == 0) {
			_lastname.requestFocus();
		}else if(_email.getText().toString().length() == 0) {
			_email.requestFocus();
		}else if(_phone.getText().toString().length() == 0) {
			_phone.requestFocus();
		}else if(_birthday.getText().toString().length() == 0) {
			_birthday.requestFocus();
		}else if(_address.getText().toString().length() == 0) {
			_address.requestFocus();
		}else if(_tumbon.getText().toString().length() == 0) {
			_tumbon.requestFocus();
		}else if(_amphur.getText().toString().length() == 0) {
			_amphur.requestFocus();
		}else if(_zip.getText().toString().length() == 0) {
			_zip.requestFocus();
		}else {
			return true;
		}
		
		return false;
	}
	
	private void doRegister() {
		
		/*
		 * Refresh the login
		 */
		Intent intent = new Intent("login.action");
		// This broadcast goes out on every submit attempt, before validation, including attempts
		// that fail.
		intent.putExtra("message", "login");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		/*
		 * Validation
		 */
		if(validateRegister()) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("username", _username.getText().toString());
			param.put("password", _password.getText().toString());
			param.put("first_name", _name.getText().toString());
			param.put("last_name", _lastname.getText().toString());
			param.put("email", _email.getText().toString());
			param.put("mobile", _phone.getText().toString());
			param.put("birthday", _birthday.getText().toString());
			param.put("address", _address.getText().toString());
			// Spinner values are sent as the text of the selected item, unchanged.
			param.put("province", _province.getSelectedItem().toString());
			param.put("amphur", _amphur.getText().toString());
			param.put("district", _tumbon.getText().toString());
			param.put("postcode", _zip.getText().toString());
			// The career spinner's value is sent under the key "place".
			param.put("place", _career.getSelectedItem().toString());
			
			// Gender is matched against the spinner's label text; any selection other than that
			// label is sent as "female".
			if(_gender.getSelectedItem().toString().equals("ชาย")) {
				param.put("gender", "male");
			}else {
				param.put("gender", "female");
			}
			
			if(_fbuid != null) {
				param.put("fbuid", _fbuid);
			}
			
			(_registerTask = new ConnectApi()).execute(param);
		}else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("ข้อมูลไม่ถูกต้อง");
			alert.setMessage("คุณกรอกข้อมูลไม่ครบ");
			alert.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int which) {
					dialog.cancel();
				}
			});
			alert.create().show();
		}
	}
	
	public boolean isEmailValid(String email) {
	     boolean isValid = false;
	     String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	     CharSequence inputStr = email;
	     Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	     Matcher matcher = pattern.matcher(inputStr);
	     if (matcher.matches()) {
	        isValid = true;
	     }
	     return isValid;
	}
	
	/**
	 * Sends the parameter map through Service off the UI thread and turns the returned status
	 * string into an alert on the UI thread.
	 */
	class ConnectApi extends AsyncTask<Map<String, Object>, Void, String> {
		
		protected ProgressDialog pd = null;
		
		@Override
        protected void onPreExecute() {
		
			// Created on the UI thread before the background work starts, and kept in pd so both
			// onPostExecute and onDestroy can dismiss it.
			this.pd = new ProgressDialog(RegisterActivity.this);
			this.pd.setMessage("Processing...");
			this.pd.show();
		}
		
		@Override
		protected String doInBackground(Map<String, Object>... params) {
 		 
			String message = null;
			
			try {
				
				Map<String, Object> data = params[0];
				// Any exception is printed and leaves message null, which onPostExecute treats as
				// no result.
				message = Service.getInstance().doRegister(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return message;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			if(this.pd != null) {
	            this.pd.dismiss();
	        }
			
			// A null result closes the progress dialog and shows nothing, leaving the form as it
			// was.
			if(result != null) {
				// Only "success" counts as registered. "username_duplicated" and
				// "email_duplicated" get their own messages, and any other status gets a generic
				// retry message.
				if(result.equals("success")) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
					alert.setTitle("ยินดีด้วย");
					alert.setMessage("คุณสมัครสมาชิกเรียบร้อยแล้ว");
					alert.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
							dialog.cancel();
							
							/*
							 * Refresh the login
							 */
							Intent intent = new Intent("login.action");
							// After success, other listeners are told again to refresh the login
							// before the screen finishes, so they see the new account.
							intent.putExtra("message", "login");
							LocalBroadcastManager.getInstance(RegisterActivity.this).sendBroadcast(intent);
							
							finish();
						}
					});
					alert.create().show();
				}else {
					
					// Display an alert dialog message
					String errorMessage = "";

					if(result.equals("username_duplicated")) {
						errorMessage = "Username นี้มีผู้ใช้แล้ว";
					}else if(result.equals("email_duplicated")) {
						errorMessage = "คุณเคยใช้อีเมล์นี้ในการสมัครแล้ว";
					}else {
						errorMessage = "ไม่สามารถสมัครสมาชิกได้ กรุณาลองใหม่";
					}
					
					AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
					alert.setTitle("ข้อผิดพลาด");
					alert.setMessage(errorMessage);
					alert.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
							dialog.cancel();
						}
					});
					alert.create().show();
				}
			}
		}
	}
	
	
}
