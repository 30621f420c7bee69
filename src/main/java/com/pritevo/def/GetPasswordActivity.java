package com.pritevo.def;

import android.app.Activity;

public class GetPasswordActivity extends Activity
{
}
