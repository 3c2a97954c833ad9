// Stand-in for the old Android support library's Fragment (com.android.support, not served).
// ParseFacebookUtils v4 has overloads taking it; javac needs the type to choose the Activity
// overload the app calls. No code creates or receives one.
package android.support.v4.app;

public class Fragment {
}
