package com.allalin.allalin;

// Receives the progress of ZipArchive.extractAll, 0..100.
public interface ZipArchiveDelegate {
	void percentDone(long percent);
}
