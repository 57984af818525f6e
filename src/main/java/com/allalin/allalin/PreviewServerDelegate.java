package com.allalin.allalin;

// Declared by the binding (Allalin.proxyPreviewServerDelegate); the app never uses the preview server.
public interface PreviewServerDelegate {
	void onError(Exception err);
	void onInfo(String info);
	void onProgress(long current, long total);
	void onStartServer(String url);
	void onStopServer();
	void onUploadFinish(String name, String path, long size);
	void onUploadPart(String name, String path, long size);
	void onUploadStart(String name, long size);
}
