package com.allalin.allalin;

import go.Seq;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Allalin {
	/**
	 * Private constructor plus abstract class: this type only holds static members.
	 */
	private Allalin() {} // uninstantiable
	
	// The Go side is written in Java below: nothing left to start.
	private static void _init() {}
	
	static {
		// Load the Go side before any native method of this package is used.
		Seq.touch();
		_init();
	}
	
	/**
	 * Empty on purpose: calling it forces this class's static block to run, which loads the Go
	 * side first.
	 */
	public static void touch() {}
	
	
	public static final String PREVIEW_SERVER_BONJOUR_TYPE = "_twixlviewer._tcp";
	
	public static final long PREVIEW_SERVER_PORT = 53652;
	
	public static native void deleteFileOrFolder(String path) throws Exception;
	// Last element of a path or URL: "/a/b.pdf" -> "b.pdf".
	public static String fileBaseName(String path) {
		// Trailing slashes are stripped, but a lone "/" is kept, so "/a/b/" gives "b" and "/"
		// stays "/".
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// With no slash, lastIndexOf gives -1 and the whole string comes back. A one-character or
		// empty path is returned unchanged.
		return path.length() > 1 ? path.substring(path.lastIndexOf('/') + 1) : path;
	}
	// "/x/img@2x.png" -> "img@2x".
	public static String fileBaseNameWithoutExtension(String path) {
		String base = fileBaseName(path);
		int dot = base.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "a.tar", and a dotfile ".rc" gives "".
		return dot < 0 ? base : base.substring(0, dot);
	}
	// Extension without the dot ("png"), "" if none.
	public static String fileExt(String path) {
		String base = fileBaseName(path);
		int dot = base.lastIndexOf('.');
		// "a.tar.gz" gives "gz", and a trailing dot as in "a." gives "".
		return dot < 0 ? "" : base.substring(dot + 1);
	}
	public static native long folderSize(String path) throws Exception;
	public static native String formatFileSize(long s);
	public static native CellSizeCalculator newCellSizeCalculator(String tag, long cellWidth, long cellHeight, long cellGridWidth, long cellGridHeight, double cellZIDXEffect, double cellViewportEffect, double naturalPreWidth, double naturalPreHeight, double scaleX, double scaleY);
	public static native PreviewServer newPreviewServer(PreviewServerDelegate delegate);
	public static native ZipArchive newZipArchive(String filePath);
	public static byte[] readFileAsBytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}
	// The password for PDFs opened without a content item id: lowercase hex of the SHA-256 of txt (UTF-8).
	// The original Go algorithm is unknown; a PDF locked with it will not open with this key.
	public static String secureKey(String txt) {
		try {
			StringBuilder key = new StringBuilder();
			// The 32-byte digest becomes 64 hex characters.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(txt.getBytes(StandardCharsets.UTF_8))) {
				// %02x formats a byte as two unsigned digits, so -1 becomes "ff" and 5 becomes
				// "05".
				key.append(String.format("%02x", b));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required on every Java platform, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Wraps a Go-side delegate held by ref. Every callback is forwarded through the native methods
	 * below.
	 */
	private static final class proxyPreviewServerDelegate implements Seq.Proxy, PreviewServerDelegate {
		private final Seq.Ref ref;
		
		/**
		 * Adds a Go reference for this refnum before handing it over, so the Go object stays
		 * alive.
		 */
		public final int incRefnum() {
			int refnum = ref.refnum;
			Seq.incGoRef(refnum);
			return refnum;
		}
		
		proxyPreviewServerDelegate(Seq.Ref ref) {  this.ref = ref;  }

		public native void onError(Exception err);

		public native void onInfo(String info);

		public native void onProgress(long current, long total);

		public native void onStartServer(String url);

		public native void onStopServer();

		public native void onUploadFinish(String name, String path, long size);

		public native void onUploadPart(String name, String path, long size);

		public native void onUploadStart(String name, long size);

	}
	
	private static final class proxyZipArchiveDelegate implements Seq.Proxy, ZipArchiveDelegate {
		private final Seq.Ref ref;
		
		public final int incRefnum() {
			int refnum = ref.refnum;
			Seq.incGoRef(refnum);
			return refnum;
		}
		
		proxyZipArchiveDelegate(Seq.Ref ref) {  this.ref = ref;  }

		public native void percentDone(long percent);

	}
	
}
