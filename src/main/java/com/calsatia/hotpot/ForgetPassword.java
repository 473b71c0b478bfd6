/*
 * Runs a three-step password reset in one screen: the user asks for a reset code with a username
 * or email, enters the emailed secret code, then sets and confirms a new password. The mode field
 * picks the step, and changeMode reshapes the same label, two text fields and button for it.
 * doProcess checks the input for the current mode and starts a ConnectApi task with a command
 * string. That task calls the Service singleton in the background and then either moves to the
 * next mode or shows an error toast. The email from step 0 and the token from step 1 are kept in
 * fields for later steps, so the steps must run in order.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ForgetPassword extends Activity {

    /**
     * mFirstItem holds the identifier, the secret code or the new password depending on mode;
     * mSecondItem is used only as the confirmation field in mode 2.
     */
    EditText mFirstItem, mSecondItem;
    Button mSubmitButton;
    TextView mLabel;
    // 0: request reset code, 1: enter secret code, 2: set new password
    int mode = 0;
    /**
     * Set by the "reset" command and sent again with the secret code in the "change_password"
     * command.
     */
    String email;
    /**
     * Token returned by forgetCheckSecret; while it is null, the "new_password" command makes no
     * call and returns false.
     */
    String resetToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Forgot Password");
        mSubmitButton = (Button)findViewById(R.id.submitButton);
        mFirstItem = (EditText)findViewById(R.id.first_textfield);
        mSecondItem = (EditText)findViewById(R.id.second_textfield);
        mLabel = (TextView)findViewById(R.id.message);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doProcess();
            }
        });

        // Starting in mode 0 sets the label, hint and hidden second field for the first step.
        changeMode(0);

    }

    /**
     * Both fields go back to plain text first so password masking from mode 2 does not carry over;
     * mode 0 keeps any typed text, while modes 1 and 2 clear the fields.
     */
    public void changeMode(int mode){
        mFirstItem.setInputType(InputType.TYPE_CLASS_TEXT);
        mSecondItem.setInputType(InputType.TYPE_CLASS_TEXT);
        this.mode = mode;
        if (mode == 0) {
            mLabel.setText("กรุณากรอก Username หรือ Email ที่คุณใช้ในการสมัคร ระบบจะส่งรหัสในการ Reset ให้ทาง Email");
            mFirstItem.setHint("username / email");
            mSecondItem.setVisibility(View.GONE);
        }else if (mode == 1){
            mLabel.setText("กรุณากรอกโค้ดที่ได้รับทาง Email เพื่อตั้งรหัสผ่านใหม่");
            mFirstItem.setText("");
            mFirstItem.setHint("secret Code");
            mSubmitButton.setText("Done");
            mSecondItem.setVisibility(View.GONE);
        }else if (mode == 2) {
            mFirstItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mSecondItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mLabel.setText("ตั้งรหัสผ่านใหม่ (6 - 32 ตัวอักษร)");
            mFirstItem.setText("");
            mSecondItem.setText("");
            mFirstItem.setHint("new password");
            mSecondItem.setHint("confirm password");
            mSubmitButton.setText("Done");
            mSecondItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is sent unless the current step's input passes; for example, a 5-character password
     * in mode 2 only shows a toast.
     */
    public void doProcess(){
        if (mode == 0) {
            if (mFirstItem.getText().length() > 0) {
                new ConnectApi().execute("reset");
            } else {
                Toast.makeText(ForgetPassword.this, "กรุณากรอก Email หรือ Username", Toast.LENGTH_SHORT).show();
            }
        }else if (mode == 1){
            if (mFirstItem.getText().length() > 0) {
                new ConnectApi().execute("change_password");
            } else {
                Toast.makeText(ForgetPassword.this, "กรุณากรอก Code ที่ได้รับทางอีเมล์", Toast.LENGTH_SHORT).show();
            }
        }else if (mode == 2) {
            // The bounds are inclusive on the raw character count: 6 and 32 pass, 5 and 33 fail.
            if (mFirstItem.getText().length() >= 6 && mFirstItem.getText().length() <= 32 ) {
                if(mFirstItem.getText().toString().equals(mSecondItem.getText().toString())){
                    new ConnectApi().execute("new_password");
                }else{
                    Toast.makeText(ForgetPassword.this, "รหัสผ่านทั้งสองไม่เหมือนกัน กรุณาตรวจสอบ", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(ForgetPassword.this, "กรุณาตั้งรหัสผ่าน 6 - 32 ตัวอักษร", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home/up button is handled; it closes the screen.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each execution makes one Service call off the UI thread, chosen by the command string, with
     * a progress dialog shown until it finishes.
     */
    public class ConnectApi extends AsyncTask<String, Void, Boolean> {
        protected ProgressDialog dp = null;
        @Override
        protected void onPreExecute(){
            dp = new ProgressDialog(ForgetPassword.this);
            dp.setMessage("Working...");
            dp.show();
        }

        @Override
        protected Boolean doInBackground(String... params){

            String command = params[0];
            // Stays false for an unknown command or when a step's precondition is not met.
            Boolean result = false;
            if(command.equals("reset")){
                email = mFirstItem.getText().toString();
                // The email is stored even if the request fails, and is reused in step 1.
                result = Service.getInstance().forgetPassword(email);
            }else if(command.equals("change_password")){
                resetToken = Service.getInstance().forgetCheckSecret(email,mFirstItem.getText().toString());
                // In step 1, success means a token came back, not a boolean.
                if(resetToken != null){
                    result = true;
                }
            }else if(command.equals("new_password")){
                if(resetToken != null) {
                    result = Service.getInstance().changePassword(resetToken, mFirstItem.getText().toString());
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            if(dp != null)
                dp.dismiss();
            // The current mode decides what comes next: 0 goes to 1 and 1 goes to 2, while success
            // in mode 2 only shows a toast and stays on this screen.
            if (result == true) {
                if (mode == 0) {
                    changeMode(1);
                }else if (mode == 1){
                    changeMode(2);
                }else if (mode == 2){
                    Toast.makeText(ForgetPassword.this, "เปลี่ยนรหัสผ่านเรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mode == 0) {
                    Toast.makeText(ForgetPassword.this, "ไม่พบ Username หรือ Email ในระบบ", Toast.LENGTH_SHORT).show();
                }else if (mode == 1){
                    Toast.makeText(ForgetPassword.this, "Secret Code ไม่ถูกต้อง กรุณาลองอีกครั้ง", Toast.LENGTH_SHORT).show();
                }else if (mode == 2){
                    Toast.makeText(ForgetPassword.this, "ไม่สามารถเปลี่ยนรหัสผ่านใหม่ได้ กรุณาลองอีกครั้ง", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
