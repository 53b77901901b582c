// Stand-in for the support library's Fragment: ARouter's annotation processor looks this type up by name (Gradle's jetifier renames it to AndroidX); no route of the app is one.
package android.support.v4.app;

public class Fragment {
}
