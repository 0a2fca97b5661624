package app.ui;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/** Files of the picture cache. */
public class FileUtil {

	public static void ensureDir(String dir) {
		new File(dir).mkdirs();
	}

	public static boolean exists(String fileName) {
		return new File(fileName).exists();
	}

	/** The picture in the file, null when it can't be read. */
	public static Drawable loadDrawable(String fileName) {
		android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	public static void deleteFile(String fileName) {
		new File(fileName).delete();
	}
}
