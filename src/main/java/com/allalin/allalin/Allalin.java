package com.allalin.allalin;

import go.Seq;

public abstract class Allalin {
	private Allalin() {} // uninstantiable
	
	private static native void _init();
	
	static {
		// Load the Go side before any native method of this package is used.
		Seq.touch();
		_init();
	}
	
	public static void touch() {}
	
	
	public static final String PREVIEW_SERVER_BONJOUR_TYPE = "_twixlviewer._tcp";
	
	public static final long PREVIEW_SERVER_PORT = 53652;
	
	public static native void deleteFileOrFolder(String path) throws Exception;
	public static native String fileBaseName(String path);
	public static native String fileBaseNameWithoutExtension(String path);
	public static native String fileExt(String path);
	public static native long folderSize(String path) throws Exception;
	public static native String formatFileSize(long s);
	public static native CellSizeCalculator newCellSizeCalculator(String tag, long cellWidth, long cellHeight, long cellGridWidth, long cellGridHeight, double cellZIDXEffect, double cellViewportEffect, double naturalPreWidth, double naturalPreHeight, double scaleX, double scaleY);
	public static native PreviewServer newPreviewServer(PreviewServerDelegate delegate);
	public static native ZipArchive newZipArchive(String filePath);
	public static native byte[] readFileAsBytes(String path) throws Exception;
	public static native String secureKey(String txt);
	
	private static final class proxyPreviewServerDelegate implements Seq.Proxy, PreviewServerDelegate {
		private final Seq.Ref ref;
		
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
