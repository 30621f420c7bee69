package common.file;

import java.io.File;

/**
 * The app's snapshot and recording files.
 */
public class FileManager {

	public static boolean isPicture(File file) {
		return file.getName().toLowerCase().endsWith(".jpg");
	}

	public static boolean isVideo(File file) {
		return file.getName().toLowerCase().endsWith(".mp4");
	}

	public static File getVideoThumbnail(File file) {
		return null;
	}

	public static String getFileSize(File file) {
		long size = file.length();
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return String.format("%.1fKB", size / 1024f);
		return String.format("%.1fMB", size / (1024f * 1024f));
	}

	public static void changeDeviceFileName(String oldName, String newName) {
	}
}
