package com.allalin.allalin;

import go.Seq;

import java.util.Arrays;

public final class ZipArchive implements Seq.Proxy {
	static { Allalin.touch(); }
	
	private final Seq.Ref ref;
	
	@Override public final int incRefnum() {
		int refnum = ref.refnum;
		Seq.incGoRef(refnum);
		return refnum;
	}
	
	public ZipArchive(String filePath) { ref = __NewZipArchive(filePath); }
	ZipArchive(Seq.Ref ref) { this.ref = ref; }
	
	private static native Seq.Ref __NewZipArchive(String filePath);
	
	public native void extractAll(String password, boolean overwrite, String destination, ZipArchiveDelegate dele) throws Exception;
	public native boolean isEncrypted() throws Exception;
	public final native String getPath();
	public final native void setPath(String v);
	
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
