/*
 * Takes a mailbox, checks it locally, then posts it to getpwd.php on the user server as
 * RC4-encrypted JSON {"ua": mailbox} while a progress dialog blocks the screen. MyHttp calls
 * onGetHttpResult on the main thread; it dismisses the dialog, decrypts the answer, reads its "re"
 * field and shows a one-button dialog with the matching message.
 */
package com.pritevo.def;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.MyDialog;
import com.gooclinet.adapter.MyProgressDialog;
import com.sydefen.comm.MyHttp;
import com.video.h264.GlobalUtil;

public class GetPasswordActivity extends Activity implements View.OnClickListener,MyHttp.MyHttpCallBack
{
	private EditText mailboxEdit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.getpassword);
		mailboxEdit = (EditText) findViewById(R.id.getpwd_mailbox);
		mailboxEdit.setSingleLine();
		findViewById(R.id.getpwd_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		String mailbox = mailboxEdit.getText().toString();
		int result = MyHttp.mailBoxVerification(mailbox);
		// -1 (empty) and -2 (wrong form) each add their own reason to the input error text.
		if (result != 0)
		{
			String err = getResources().getString(R.string.input_err);
			if (result == -1) err += getResources().getString(R.string.mailbox_null);
			else if (result == -2) err += getResources().getString(R.string.mailbox_err);
			Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
			return;
		}
		String postChar = MyHttp.gen_json_string(new String[]{"ua"}, new String[]{mailbox});
		postChar = MyHttp.encryption(postChar);
		MyHttp myHttp = new MyHttp(this, GlobalUtil.userURL, "/getpwd.php", postChar);
		// Not cancelable, and dismissOld is true, so a second tap replaces the dialog instead of
		// stacking another.
		MyProgressDialog.initMyProgressDialog(this, getResources().getString(R.string.wait),
				getResources().getString(R.string.getpwd_sending), false, false, null, true);
		myHttp.startPost();
	}

	@Override
	public void onGetHttpResult(String result)
	{
		MyProgressDialog.dismiss();
		// A failed request gives null, which decryption passes on and parseJSON turns into "", so
		// the user sees getpwd_fail.
		String re = MyHttp.parseJSON(MyHttp.decryptionByRC4Base64(result), new String[]{"re"})[0];
		int msg = R.string.getpwd_fail;
		// "1" means the mail was sent and "-1", "2" and "3" pick other messages; any other value
		// keeps getpwd_fail.
		if (re.equals("1")) msg = R.string.getpwd_sent;
		else if (re.equals("-1")) msg = R.string.com_err;
		else if (re.equals("2")) msg = R.string.mail_unknown;
		else if (re.equals("3")) msg = R.string.par_err;
		MyDialog.initMyDialogBy1Buttoon(this, "", getResources().getString(msg), false,
				getResources().getString(R.string.IDS_Sure));
	}
}
