// Stand-in for gomobile's runtime class go.Seq: a small working replacement of the members that the
// com.allalin.allalin bindings use; not the vendor's code. The Go side of those bindings is written
// in Java, so there is no native library to load and no Go reference to count.
package go;

import java.util.concurrent.atomic.AtomicInteger;

public final class Seq {
    private static final AtomicInteger lastRefnum = new AtomicInteger();

    private Seq() {
    }

    // Called from a binding's static initializer; nothing to load.
    public static void touch() {
    }

    // Go keeps no objects here, so there is no reference to count.
    public static void incGoRef(int refnum) {
    }

    public interface Proxy {
        int incRefnum();
    }

    public static final class Ref {
        public final int refnum;

        public Ref() {
            this.refnum = lastRefnum.incrementAndGet();
        }
    }
}
