/*
 * Opens read-only file descriptors for files that SdkUtils.isInsideSaveDir accepts, using the
 * content URI's path directly as the file path. getType reports the package-archive MIME type for
 * every URI, and query, insert, delete and update change nothing.
 */
package com.nordaza.sdk.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.SdkUtils;

/**
 * 把下载的安装包交给安装程序：Android 7 起不能传 file:// URI，只能传本 provider 的 content:// URI。
 * 只读，只提供 SVideo 目录下的文件；authority 为宿主包名加 AUTHORITY_SUFFIX（见 AndroidManifest.xml）。
 */
public class ApkProvider extends ContentProvider {

	public static final String AUTHORITY_SUFFIX = ".nordaza.apk";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		// A path outside the save directory gets the same FileNotFoundException as a missing file.
		if (!SdkUtils.isInsideSaveDir(file)) {
			throw new FileNotFoundException(uri.toString());
		}
		// The requested mode is ignored, so even a write request gets a read-only descriptor.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returning null means the provider offers no rows for queries.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
