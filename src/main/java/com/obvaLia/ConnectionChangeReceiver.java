/*
 * Keeps GlobalUtil.LocalHost in step with Wi-Fi connectivity by holding an IPv4 address read from
 * a remote web page. Each connectivity broadcast, whether real or built by getAddress, clears
 * LocalHost and calls UpdataStatus.ConnectionChange. When Wi-Fi is connected, it also starts one
 * worker thread that calls getLocalHost up to ten times. getLocalHost downloads the page and keeps
 * the first bracketed text that isIPAdress accepts. The static isRegister flag is shared by all
 * instances and turns true once any worker finishes its attempts, whether or not they succeeded.
 */
package com.obvaLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sydefen.comm.UpdataStatus;
import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	// 网络状态改变时产生的Action
	private static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();
	
	/**
	 * Set true after the first worker ends, even if all ten tries failed; from then on getAddress
	 * only re-triggers a lookup while LocalHost is null or empty.
	 */
	private static boolean isRegister = false;
	
	/**
	 * Stops this instance from starting a second lookup while its previous worker is still
	 * running.
	 */
	private Thread mThread;
	
	public ConnectionChangeReceiver(){
		
	}
	
	/**
	 * Lets callers force a lookup without waiting for a system broadcast, by passing onReceive a
	 * hand-built intent with the same action.
	 */
	public void getAddress(Context context){
		if(!isRegister||GlobalUtil.LocalHost==null||GlobalUtil.LocalHost.equals("")){
			Intent intent = new Intent();
			intent.setAction(ACTION);
			this.onReceive(context, intent);
		}
		
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(ACTION)) {
			// 确认网络状态发生改变
			Log.e(TAG, "网络状态改变");

			try {
				// 获取连接管理器实例
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				//获取netWorkInfo
				// 参数 TYPE_MOBILE 或 TYPE_WIFI
				NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

				Log.i(TAG, "ConnectionChangeReceiver state " + state);
				// Cleared before the notification so listeners reacting to ConnectionChange never
				// see the address from the previous network.
				GlobalUtil.LocalHost = null;
				// 通知上层网络状态改变
				UpdataStatus.ConnectionChange();

				// Only the Wi-Fi state is checked, so a mobile-data connection leaves LocalHost
				// null.
				if (NetworkInfo.State.CONNECTED == state) {
					// 网络状态连接,获取本机地址
					if (mThread == null || !mThread.isAlive()) {
						mThread = new Thread("getLocalHost") {
							public void run() {

								// Each failed attempt decrements the counter; after the tenth
								// failure it reaches 0 and the loop breaks. That makes at most ten
								// back-to-back requests, with no pause other than the HTTP
								// timeouts.
								int reConnect = 10;
								// The LocalHost checks are needed because getLocalHost can return
								// true yet store null when the page holds no valid address; that
								// result still counts as a failure and is retried.
								while (!getLocalHost() || GlobalUtil.LocalHost == null || GlobalUtil.LocalHost.equals("")) {
									reConnect--;
									Log.e(TAG, "reConnect:" + reConnect);
									if (reConnect <= 0) {
										break;
									}
								}
								isRegister = true;
								
							}
						};

						try {
							mThread.start();
						} catch (Exception e) {

						}
					}

				} else {
					GlobalUtil.LocalHost = null;
				}
				
			} catch (SecurityException e) {
				e.printStackTrace();
				// Without network-state permission the lookups throw SecurityException; LocalHost
				// stays null, so callers see no address.
				GlobalUtil.LocalHost = null;
			}
			
		}
	}

	private static boolean getLocalHost() {

		String url = "http://www.ip138.com/ips1388.asp";
		// 创建HttpClient类并设置TIME_OUT
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		// A 10000 ms connect timeout and the same read timeout bound how long each attempt can
		// block.
		int TIME_OUT = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
		// The timeout params are read from the first client, but only this second client executes
		// the request.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpGet = new HttpGet(url);// 新建Httpget对象
		HttpResponse httpResponse;

		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "getLocalHost ClientProtocolException");
			return false;
		} catch (IOException e) {
			Log.e(TAG, "getLocalHost IOException");
			return false;
		}

		// A non-200 response returns false and leaves LocalHost as it was.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				String html = EntityUtils.toString(httpResponse.getEntity());
				String ip = null;
				int begin, end = 1;
				// 在页面中查找方括号内的IP地址
				do {
					begin = html.indexOf("[", end);
					end = html.indexOf("]", begin + 1);
					if (end > begin) {
						ip = html.substring(begin + 1, end);
					}
					// When no further bracket pair exists, ip becomes null; the method still
					// returns true, with LocalHost set to null.
					if (begin == -1 || end == -1) {
						ip = null;
						break;
					}
				} while (!isIPAdress(ip));

				GlobalUtil.LocalHost = ip;
				
				Log.e("", "本机地址:" + GlobalUtil.LocalHost);

				return true;

			} catch (ParseException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
				
			} catch (Exception e) {
				// 解析失败时返回false
			}

		}
		return false;

	}

	
	public static boolean isIPAdress(String str) {
		Pattern pattern = Pattern
		.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");
		return pattern.matcher(str).matches();
	}	

}
