/*
 * Robolectric tests of snapshots, recordings and the file manager, with native graphics so that
 * decoded frames and thumbnails are real bitmaps. setUp mounts external storage, starts a
 * four-channel stub stored as "dvr" and opens the main screen. Tests play a channel, wait for its
 * first frame, press the snapshot and record tabs, and inspect the files FileManager lists. The
 * file manager is opened from the files tab and checked through its list and grid adapters, and
 * the last test renames the camera and sees its files follow; tearDown stops playback before the
 * stub.
 */
package com.pritevo.def;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritevo.neteye.R;
import com.ui.pack.AllViewSet;
import com.ui.pack.ItemAdapter;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import common.file.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.jcodec.api.FrameGrab;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Snapshots and recordings of a playing channel, and the file manager that shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
	private CameraStub camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		// Storage starts mounted; the snapshot test unmounts it later to get the no-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera = new CameraStub(0, "admin", "123", 4);
		camera.start();
		Phone.storeCamera("dvr", camera.getPort(), "123", 4);
		main = MainScreenTest.openMain();
	}

	@After
	public void tearDown() {
		((AllViewSet) main.get().findViewById(R.id.view_set)).stopPlay();
		camera.stop();
	}

	private static final int FILES = R.id.cb_maintab_fliptab_tab2, SNAPSHOT = R.id.cb_maintab_fliptab_tab3,
			RECORD = R.id.cb_maintab_fliptab_tab4, CAMERAS = R.id.cb_maintab_fliptab_tab7;

	/**
	 * Clicks the tab as well as returning it, so each call toggles: two calls on RECORD start and
	 * then stop a recording.
	 */
	private CheckBox tab(int id) {
		CheckBox tab = (CheckBox) main.get().findViewById(R.id.maintab_fliptab_padui_style2).findViewById(id);
		tab.performClick();
		return tab;
	}

	private void play(int channel) {
		ViewGroup channels = main.get().findViewById(R.id.frameshow_ptz_layout_channels);
		channels.getChildAt(channel).findViewById(R.id.frameshow_ptz_layout_channel_ck).performClick();
	}

	private void playing() {
		// Watches the grid's first cell, which is where the single played channel shows, even when
		// channel 1 is the one played.
		EyeVideoView view = (EyeVideoView) ((ViewGroup) main.get().findViewById(R.id.view_set)).getChildAt(0);
		Phone.waitFor(() -> view.getBitmap() != null, 20000);
	}

	// Records until the file holds video, then stops
	private File record() {
		assertTrue(tab(RECORD).isChecked());
		// luxiangFile[0] holds the path of the recording under way, and it reads "" once recording
		// stops.
		File file = new File(GlobalUtil.luxiangFile[0]);
		// More than 2000 bytes is taken as proof that video has been written.
		Phone.waitFor(() -> file.length() > 2000, 30000);
		assertFalse(tab(RECORD).isChecked());
		return file;
	}

	private FileManagerActivity files() {
		tab(FILES);
		// Phone.next returns the FileManagerActivity that the files tab started.
		return Phone.next(main.get(), FileManagerActivity.class);
	}

	private static String info(ListView list, int i) {
		// Asks the adapter for a fresh row with no view to reuse, so the text can be read without
		// the list being laid out.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.item_info)).getText().toString();
	}

	@Test
	public void snapshotSavesThePictureUnderCameraAndChannelUnlessNoStorage() throws Exception {
		play(1);
		playing();
		tab(SNAPSHOT);
		File[] files = FileManager.getFiles();
		assertEquals(1, files.length);
		// Channel 1 is saved under "dvr/2": the folder is named by the camera and then the
		// one-based channel number.
		assertEquals(new File(FileManager.getRoot(), "dvr/2"), files[0].getParentFile());
		// decodeFile needs java.io opened to Robolectric
		assertEquals(CameraStub.WIDTH, BitmapFactory.decodeStream(new FileInputStream(files[0])).getWidth());

		files[0].delete();
		// With storage unmounted, a snapshot is refused with the no-card toast and writes no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tab(SNAPSHOT);
		assertEquals(main.get().getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(0, FileManager.getFiles().length);
	}

	@Test
	public void recordingWritesTheVideoAndIsDisabledMeanwhile() throws Exception {
		play(0);
		// no picture until the main thread has shown a frame
		assertFalse(tab(RECORD).isChecked());
		playing();
		assertTrue(tab(RECORD).isChecked());
		File file = new File(GlobalUtil.luxiangFile[0]);
		Phone.waitFor(() -> file.length() > 2000, 30000);
		// While recording, the file manager's first entry (the file being written) cannot be
		// chosen. Pressing RECORD again stops the recording, clears the path and makes the entry
		// selectable.
		assertFalse(((ListView) files().findViewById(R.id.file_list)).getAdapter().isEnabled(0));
		assertFalse(tab(RECORD).isChecked());
		assertEquals("", GlobalUtil.luxiangFile[0]);
		// jcodec reads the first frame of the finished file, which must have the main stream's
		// width.
		assertEquals(CameraStub.WIDTH, FrameGrab.getFrameFromFile(file, 0).getWidth());
		assertTrue(((ListView) files().findViewById(R.id.file_list)).getAdapter().isEnabled(0));
	}

	@Test
	public void fileManagerListsGridsOpensAndDeletes() throws Exception {
		play(0);
		playing();
		tab(SNAPSHOT);
		Thread.sleep(1000); // files are named by the second
		tab(SNAPSHOT);
		// Two snapshots, then a recording; the list puts the newest first, so the video is entry
		// 0.
		File video = record();
		FileManagerActivity files = files();
		ListView list = files.findViewById(R.id.file_list);
		assertEquals(3, list.getCount());
		File[] saved = FileManager.getFiles();
		assertEquals(video, saved[0]);
		for (int i = 0; i < 3; i++)
			assertEquals("dvr, channel:01, size:" + FileManager.getFileSize(saved[i]), info(list, i));

		// Clicking a picture opens it with ACTION_VIEW, its file URI and the JPEG type; clicking
		// the video opens it as MP4.
		list.performItemClick(null, 1, 1);
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved[1]), view.getData());
		assertEquals("image/jpeg", view.getType());
		list.performItemClick(null, 0, 0);
		assertEquals("video/mp4", shadowOf(files).getNextStartedActivity().getType());

		// The switch shows the grid and hides the list; both show the same three files.
		files.findViewById(R.id.file_switch).performClick();
		GridView grid = files.findViewById(R.id.file_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(3, grid.getCount());
		files.findViewById(R.id.file_edit).performClick();
		assertTrue(files.isEditing());
		// In edit mode a click deletes the file, and both the grid and the list drop to two
		// entries.
		grid.performItemClick(null, 1, 1);
		assertFalse(saved[1].exists());
		assertEquals(2, grid.getCount());
		assertEquals(2, list.getCount());
	}

	// the list drawn once clean() has recycled the thumbnails it showed
	@Test
	public void theListDrawsAfterItsThumbnailsAreCleaned() {
		play(0);
		playing();
		tab(SNAPSHOT);
		ListView list = files().findViewById(R.id.file_list);
		// the snapshot's thumbnail shown, in the picture's proportions
		Phone.waitFor(() -> {
			Drawable shown = list.getChildCount() == 0 ? null
					: ((ImageView) list.getChildAt(0).findViewById(R.id.item_image)).getDrawable();
			Bitmap thumbnail = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
			return thumbnail != null && thumbnail.getWidth() * CameraStub.HEIGHT == thumbnail.getHeight() * CameraStub.WIDTH;
		}, 10000);
		((ItemAdapter) list.getAdapter()).clean();
		// Runs the work that clean() leaves on the main looper before the list draws again; the
		// test passes if drawing into a list-sized bitmap throws nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void renamingACameraMovesItsFiles() throws Exception {
		// Makes an empty file for camera "dvr", channel 12, before the camera is renamed.
		File shot = FileManager.newFile("dvr", 12, ".jpg");
		new FileOutputStream(shot).close();
		tab(CAMERAS);
		ListActivity list = Phone.next(main.get(), ListActivity.class);
		ListView cameras = list.findViewById(R.id.device_list);
		cameras.performItemClick(null, 0, 0);
		SydeFenAdd edit = Phone.next(list, SydeFenAdd.class);
		// The edit button is pressed before the name field is changed and saved.
		edit.findViewById(R.id.edite_dele).performClick();
		((EditText) edit.findViewById(R.id.record_name)).setText("Yard");
		edit.findViewById(R.id.save_dele).performClick();
		// Saving the new name moves the file, so the old path is gone and the list shows it under
		// "Yard" with size 0B.
		assertFalse(shot.exists());
		ListView moved = files().findViewById(R.id.file_list);
		assertEquals("Yard, channel:12, size:0B", info(moved, 0));
	}
}
