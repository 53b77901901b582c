// Stands for an unidentified outside helper (first commit: e.a.a.a.s) whose a() is called once at app start; it keeps that it was set up.
package e.a.a.a;

public class s {
    private static volatile boolean installed;

    public static void a() {
        installed = true;
    }
}
