/*
 * Registers a new account. The password, its confirmation and the mailbox are checked locally,
 * stopping at the first failure. Then the mailbox, password, stored device id, a language string
 * and a phone type are packed as JSON, encrypted and posted to reg.php on GlobalUtil.userURL. A
 * progress dialog covers the request. onGetHttpResult, the MyHttp callback, dismisses it, decrypts
 * and parses the reply's re field, and shows either a failure dialog or a success dialog that
 * offers to copy the account name. The account field is never read when registering, so the
 * mailbox serves as the account.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.MyDialog;
import com.gooclinet.adapter.MyProgressDialog;
import com.sydefen.comm.MyHttp;
import com.video.h264.GlobalUtil;

import common.setting.EditorKey;

public class RegisActivity extends Activity implements View.OnClickListener,MyHttp.MyHttpCallBack
{
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText conpasswordEdit;
	private EditText mailboxEdit;
	private Button regButton;
	private View back;
	private View cancel;
	private View homeback;
	
	private String phoneId;
	/**
	 * Name of the shared-preferences file that the device id is read from.
	 */
	private String shareFile = "sharefile";
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        setContentView(R.layout.registration);  
        getWindow().setSoftInputMode(
		  	    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	SharedPreferences settings = getSharedPreferences(shareFile, Activity.MODE_APPEND);
    	// phoneId stays null when no device id was stored, and it is then sent as the token value
    	// unchanged.
    	phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, null);
        accountEdit = (EditText) findViewById(R.id.editText1);
        passwordEdit = (EditText) findViewById(R.id.editText2);
        conpasswordEdit = (EditText) findViewById(R.id.editText3);
        mailboxEdit = (EditText) findViewById(R.id.editText4);
        accountEdit.setSingleLine();
        passwordEdit.setSingleLine();
        conpasswordEdit.setSingleLine();
        mailboxEdit.setSingleLine();
        accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		conpasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mailboxEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        regButton = (Button) findViewById(R.id.button1);
        regButton.setOnClickListener(this);
        back = this.findViewById(R.id.back);
		cancel = this.findViewById(R.id.cancel);
		homeback = this.findViewById(R.id.home_back);
		homeback.setOnClickListener(this);
		back.setOnClickListener(this);
		cancel.setOnClickListener(this);
    }  
    
    protected void onResume()
    {
    	super.onResume();
    }
    protected void onDestroy() 
    {
    	super.onDestroy();
    }
	@Override
	public void onClick(View v) 
	{
		// Back, cancel and home-back only finish. regButton is tested separately, and since it is
		// a different view the two branches never both run.
		if( v.getId() == R.id.back || v.getId() == R.id.cancel
				|| v.getId() == R.id.home_back
					) 
		{
			finish();
		}
		if (v == regButton)
		{
			String password = passwordEdit.getText().toString();
			String conpassword = conpasswordEdit.getText().toString();
			String mailbox = mailboxEdit.getText().toString();
			// A result of 0 means the password passed. -1 adds the char_err text and -2 adds the
			// len_5_20 text, with the length bounds passed here as 5 and 20. Any other non-zero
			// value shows only the input_err and password prefix.
			int result = MyHttp.spaceVerification(password, new int[]{5, 20});
			if (result != 0)	
			{
				String err = getResources().getString(R.string.input_err);
				err += getResources().getString(R.string.ddns_passworld);
				if (result == -1) err += getResources().getString(R.string.char_err);
				else if (result == -2) err += getResources().getString(R.string.len_5_20);
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
			}
			else if (!conpassword.equals(password))
			{
				String err = getResources().getString(R.string.input_err);
				err += getResources().getString(R.string.diff_password);
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A result of -1 adds mailbox_null and -2 adds mailbox_err. Any other non-zero
				// result shows only the input_err prefix.
				result = MyHttp.mailBoxVerification(mailbox);
				if (result != 0)
				{
					String err = getResources().getString(R.string.input_err);
					if (result == -1) err+=getResources().getString(R.string.mailbox_null);
					else if (result == -2) err+=getResources().getString(R.string.mailbox_err);
					Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String languguage = getResources().getString(R.string.push_language);
					String phone_type = "3";
					// Keys and values are paired by position: ua gets the mailbox, up the
					// password, token the device id, plang the language string and ptype the fixed
					// "3".
					String postChar = MyHttp.gen_json_string(
							new String[]{"ua","up","token","plang","ptype"}, 
							new String[]{mailbox, password, phoneId, languguage,phone_type});	
					postChar = MyHttp.encryption(postChar);
					MyHttp myHttp = new MyHttp(this,GlobalUtil.userURL,"/reg.php",postChar);
					// The progress dialog is shown before startPost, so it is already up while the
					// request runs. Only onGetHttpResult dismisses it.
					MyProgressDialog.initMyProgressDialog(this, getResources().getString(R.string.wait), 
							getResources().getString(R.string.reging), false, false, null, true);
					myHttp.startPost();
				}
			}
		}
	}
	@Override
	public void onGetHttpResult(String result) 
	{
		// The reply is decrypted first, and only its re field is read. A null parse, an empty
		// array or a null value counts as a failed registration.
		String[] resolve = MyHttp.parseJSON(MyHttp.decryptionByRC4Base64(result), new String[]{"re"});
		MyProgressDialog.dismiss();
		if (resolve == null || resolve.length <1 || resolve[0] == null)
		{
			String err = getResources().getString(R.string.reg_fail);
			MyDialog.initMyDialogBy1Buttoon(this, "", err, false, getResources().getString(R.string.IDS_Sure));
		}
		else if (!resolve[0].equals("1") && !resolve[0].equals("5")) 
		{
			// This branch is reached for any re other than "1" or "5", which both count as
			// success. "-1", "3" and "4" get their own messages, while "2" and any unknown value
			// keep reg_fail.
			String err = getResources().getString(R.string.reg_fail);
			if (resolve[0].equals("-1")) err = getResources().getString(R.string.com_err);
			else if (resolve[0].equals("2")) err = getResources().getString(R.string.reg_fail);
			else if (resolve[0].equals("3")) err = getResources().getString(R.string.par_err);
			else if (resolve[0].equals("4")) err = getResources().getString(R.string.mail_exist);
			MyDialog.initMyDialogBy1Buttoon(this, "", err, false, getResources().getString(R.string.IDS_Sure));
		}
		else 
		{
			// The mailbox is read before the fields are cleared because it is both shown in the
			// dialog and copied later. Reading it after the clear would give an empty name.
			final String accountName = mailboxEdit.getText().toString();
			accountEdit.setText("");
			passwordEdit.setText("");
			conpasswordEdit.setText("");
			mailboxEdit.setText("");
			String succ = getResources().getString(R.string.reg_succ);
			MyDialog.OnMyDialogCallBack dialogCallback = new MyDialog.OnMyDialogCallBack() {
				@Override
				public void OnButtonClick(int button) {
					// Only button 1 acts: it copies the account name to the clipboard and leaves
					// the screen. Other buttons leave the activity open.
					if( button == 1 )
					{
						Log.e("", "clickId:" + button);
						ClipboardManager clip =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(accountName);
						finish();
					}
				}};
			MyDialog.initMyDialogBy2Buttoon(this, succ, getResources().getString(R.string.account)+":"+accountName, 
					false, getResources().getString(R.string.copy_account), 
					getResources().getString(R.string.IDS_Btn_Quit), dialogCallback);
		}
	}
}
