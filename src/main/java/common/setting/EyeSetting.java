/*
 * Points settings at one stored camera record and makes channel source idents for it. The
 * constructor first makes the shared EyeDeviceManager load its store if it has not done so yet.
 */
package common.setting;

import android.content.Context;

import com.sydefen.comm.SourceIdent;

import common.device.EyeDeviceManager;

public class EyeSetting {
	private String mRecordName;

	public EyeSetting(Context context) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		if (!deviceMgr.isLoaded()) {
			if (deviceMgr.getContext() == null)
				deviceMgr.setContext(context.getApplicationContext());
			deviceMgr.loadStoreAll();
		}
	}

	public boolean setDeviceInfo(String recordName) {
		if (EyeDeviceManager.getInstance().getDeviceInfo(recordName) == null)
			return false;
		mRecordName = recordName;
		return true;
	}

	/**
	 * Null until setDeviceInfo has accepted a name.
	 */
	public SourceIdent getSettingIdent(byte channel) {
		return mRecordName == null ? null : SourceIdent.createSourceIdent(mRecordName, channel);
	}
}
