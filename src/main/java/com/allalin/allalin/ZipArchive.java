/*
 * Wraps one zip file path: extractAll unpacks it with zip4j into a folder and reports progress as
 * whole percentages to a ZipArchiveDelegate, while isEncrypted is a native call. The path set by
 * the public constructor or setPath is the object's identity for equals, hashCode and toString;
 * the Seq.Ref constructor leaves it null.
 */
package com.allalin.allalin;

import go.Seq;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class ZipArchive implements Seq.Proxy {
	static { Allalin.touch(); }
	
	private final Seq.Ref ref;
	private String path;
	
	@Override public final int incRefnum() {
		int refnum = ref.refnum;
		Seq.incGoRef(refnum);
		return refnum;
	}
	
	public ZipArchive(String filePath) { ref = __NewZipArchive(filePath); path = filePath; }
	ZipArchive(Seq.Ref ref) { this.ref = ref; }
	
	private static Seq.Ref __NewZipArchive(String filePath) { return new Seq.Ref(); }
	
	// The binding named the first and third parameters the other way round; this follows its caller
	// (TWXDownloadAPITask): destination folder, overwrite, password ("" = none). Done by zip4j, which
	// refuses entries that would land outside the destination.
	public void extractAll(String destination, boolean overwrite, String password, ZipArchiveDelegate dele) throws Exception {
		// An empty password opens the archive without one, and any other value is used for
		// encrypted entries; password must not be null, since isEmpty is called on it.
		try (ZipFile zipFile = password.isEmpty() ? new ZipFile(path) : new ZipFile(path, password.toCharArray())) {
			if (!zipFile.isValidZipFile()) {
				throw new ZipException("not a valid zip file: " + path);
			}
			List<FileHeader> headers = zipFile.getFileHeaders();
			new File(destination).mkdirs();
			dele.percentDone(0);
			for (int i = 0; i < headers.size(); i++) {
				FileHeader header = headers.get(i);
				// Without overwrite, an entry whose target already exists under destination is
				// skipped but still counted toward progress.
				if (overwrite || !new File(destination, header.getFileName()).exists()) {
					zipFile.extractFile(header, destination);
				}
				// Progress is the share of headers handled, rounded down: with 3 entries it
				// reports 33, 66, then 100.
				dele.percentDone((i + 1) * 100L / headers.size());
			}
			// An archive with no entries never enters the loop, so 100 is sent here after the
			// initial 0.
			if (headers.isEmpty()) {
				dele.percentDone(100);
			}
		}
	}
	public native boolean isEncrypted() throws Exception;
	public final String getPath() { return path; }
	public final void setPath(String v) { path = v; }
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof ZipArchive)) {
			return false;
		}
		ZipArchive that = (ZipArchive) o;
		
		String thisPath = this.getPath();
		String thatPath = that.getPath();
		return (thisPath == null) ? (thatPath == null) : thisPath.equals(thatPath);
	}
	
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {getPath()});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ZipArchive").append("{");
		b.append("Path:").append(getPath()).append(",");
		return b.append("}").toString();
	}
}
