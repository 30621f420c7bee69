/*
 * start gives the phone an Android id and the local search address, then runs the stub server
 * around run. run follows LoadingActivity's chain of started activities until one starts nothing
 * and requires it to be LoginActivity. It then draws that screen to a PNG and waits for push
 * registration's stored answer.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.pritevo.def.LoadingActivity;
import com.pritevo.def.LoginActivity;
import com.pritevo.def.Phone;
import com.video.h264.GlobalUtil;

import common.setting.EditorKey;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.WebStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: with the web stand-in running, launches LoadingActivity under Robolectric, follows the activities it starts, prints
 * each one's name and saves the screen it ends on as target/AppStart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// a phone has an Android id; Robolectric's settings start without one
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// the LAN search goes to this machine instead of the broadcast address
		GlobalUtil.searchAddress = "127.0.0.1";
		WebStub.start();
		// The finally stops WebStub even when run throws, so the server does not outlive this
		// test.
		try {
			run();
		} finally {
			WebStub.stop();
		}
	}

	private void run() throws Exception {
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		System.out.println("started " + activity.getClass().getName());
		Intent next;
		// getNextStartedActivity hands over each started intent once, so the loop ends when the
		// newest activity has started nothing; setup takes each one through create, start and
		// resume.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			System.out.println("started " + activity.getClass().getName());
		}
		// Runs work posted to the main thread so the screen has settled before the check and the
		// drawing.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity instanceof LoginActivity);
		View decor = activity.getWindow().getDecorView();
		// Measures and lays out the decor at 720 by 1280 by hand, matching the bitmap it is drawn
		// into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/AppStart.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png.getPath());
		// An empty PHONERES value means no answer is stored yet; Phone.waitFor gets 10000 as its
		// limit.
		Phone.waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).getString(EditorKey.PHONERES, "").isEmpty(), 10000);
		System.out.println("push registration answered");
	}
}
