/*
 * Copies a stream into a new file in the public Downloads folder, through MediaStore on Android 10
 * (API 29) and later and through a direct file path on older versions.
 */
package pl.pw.btool.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileExporter {

	public static void exportToDownloads(String fullFileName,
			InputStream inputStream, Context context) throws IOException {

		OutputStream outputStream;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues values = new ContentValues();
			// From API 29 the file is registered with the content resolver under the Downloads
			// relative path instead of being opened by path.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullFileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_DOWNLOADS);

			Uri uri = context.getContentResolver().insert(
					MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			outputStream = context.getContentResolver().openOutputStream(uri);

		} else {
			String downloadsDir = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString();
			File outputFile = new File(downloadsDir, fullFileName);
			outputStream = new FileOutputStream(outputFile);
		}

		try {
			copy(inputStream, outputStream);

		} finally {
			// The output is closed even when copying fails; the input stream is left for the
			// caller to close.
			outputStream.close();
		}
	}

	private static void copy(InputStream source, OutputStream target)
			throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// Copies 1 KB chunks until read returns -1; a read of 0 bytes also ends the loop.
		while ((len = source.read(buf)) > 0) {
			target.write(buf, 0, len);
		}
	}
}
