/*
 * Key names for stored login, install, device-id and push-registration values, plus two static
 * strings for the current account that any code can reassign.
 */
package common.setting;

public class EditorKey {
	public static final String LOGINREMBER = "login_remember";
	public static final String LOGINACCOUNT = "login_account";
	public static final String LOGINPASSWORD = "login_password";
	public static final String LOGINID = "login_id";
	public static final String FIRSTINSTALL = "first_install";
	public static final String PREF_DEVICE_ID = "pref_device_id";
	public static final String PHONERES = "phone_res";
	public static final String PUSHLANGUAGE = "push_language";
	public static final String REMOVEPUSH = "remove_push";

	/**
	 * Not final; both start as empty strings.
	 */
	public static String USERACCOUNT = "";
	public static String USERID = "";
}
