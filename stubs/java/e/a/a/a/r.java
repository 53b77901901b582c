// Stands for an unidentified outside error helper (first commit: e.a.a.a.r): wraps a Throwable and describes it.
package e.a.a.a;

public class r {
    private final Throwable throwable;

    private r(Throwable throwable) {
        this.throwable = throwable;
    }

    public static r d(Throwable throwable) {
        return throwable == null ? null : new r(throwable);
    }

    public String e() {
        return android.util.Log.getStackTraceString(throwable);
    }
}
