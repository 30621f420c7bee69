/*
 * Builds paths under the app folder on external storage, creating folders when a new file is made,
 * and lists and sorts what they hold. getFiles walks exactly three levels below the root, so files
 * at any other depth are never listed.
 */
package common.file;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The app's snapshot and recording files: NetEye/camera name/channel number/date_time.jpg or .mp4
 * on external storage. A recording's thumbnail is a JPEG beside it with ".thm" added.
 */
public class FileManager {
	private static final String FOLDER = "NetEye";

	public static File getRoot() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER);
	}

	// A file named by the present time in the channel's folder (channel counted from 1)
	public static File newFile(String device, int channel, String ext) {
		File dir = new File(new File(getRoot(), device), String.valueOf(channel));
		dir.mkdirs();
		// Names are precise to the second, so two calls within one second with the same ext return
		// the same File.
		return new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ext);
	}

	// Every snapshot and recording, newest first
	public static File[] getFiles() {
		List<File> files = new ArrayList<File>();
		// The .mp4.thm thumbnails end in neither .jpg nor .mp4, so they are left out.
		for (File device : list(getRoot()))
			for (File channel : list(device))
				for (File file : list(channel))
					if (isPicture(file) || isVideo(file))
						files.add(file);
		// the names are the times
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Reversed order gives newest first; within the same second, .mp4 sorts before
				// .jpg.
				return b.getName().compareTo(a.getName());
			}
		});
		return files.toArray(new File[files.size()]);
	}

	private static List<File> list(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable folder; an empty list lets the
		// loops skip it.
		return files == null ? new ArrayList<File>() : Arrays.asList(files);
	}

	public static boolean isPicture(File file) {
		return file.getName().toLowerCase().endsWith(".jpg");
	}

	public static boolean isVideo(File file) {
		return file.getName().toLowerCase().endsWith(".mp4");
	}

	public static File getVideoThumbnail(File file) {
		return new File(file.getPath() + ".thm");
	}

	public static String getFileSize(File file) {
		long size = file.length();
		if (size < 1024)
			return size + "B";
		// Example: 1536 bytes gives 1.5KB. String.format uses the default locale, so the decimal
		// mark may be a comma.
		if (size < 1024 * 1024)
			return String.format("%.1fKB", size / 1024f);
		return String.format("%.1fMB", size / (1024f * 1024f));
	}

	public static void changeDeviceFileName(String oldName, String newName) {
		// Renames the camera's whole folder, which carries all its channels and files with it.
		new File(getRoot(), oldName).renameTo(new File(getRoot(), newName));
	}
}
