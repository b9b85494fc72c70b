// Stand-in for the Qt app's C++ side, which implements MainActivity's static native callbacks.
// A Robolectric shadow of MainActivity (see robolectric.properties): it records each call, its
// name and arguments, in order, in calls, and prints it.
package stubs;

import com.dordaria.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NativeSide extends ShadowActivity {
    /** Each call as "name(arg, arg)", in the order made. */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        call.append(')');
        System.out.println("native: " + call);
        calls.add(call.toString());
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }

    @Implementation
    protected static void fingerprintAvailable(String sn) {
        record("fingerprintAvailable", sn);
    }

    @Implementation
    protected static void referrerResult(String referrer) {
        record("referrerResult", referrer);
    }

    @Implementation
    protected static void permissionStatus(String permission, boolean isGranted) {
        record("permissionStatus", permission, isGranted);
    }

    @Implementation
    protected static void selectResult(String uri) {
        record("selectResult", uri);
    }

    @Implementation
    protected static void keyboardHeightChanged(int height) {
        record("keyboardHeightChanged", height);
    }

    @Implementation
    protected static void updateVolume() {
        record("updateVolume");
    }

    @Implementation
    protected static void backPressed() {
        record("backPressed");
    }

    @Implementation
    protected static void setWindowInsets(int top, int bottom, int left, int right) {
        record("setWindowInsets", top, bottom, left, right);
    }

    @Implementation
    protected static void userLoggedIn(String source, String userid) {
        record("userLoggedIn", source, userid);
    }

    @Implementation
    protected static void ageResult(String status, String installId) {
        record("ageResult", status, installId);
    }

    @Implementation
    protected static void smsCodeResult(String code) {
        record("smsCodeResult", code);
    }

    @Implementation
    protected static void phoneResult(String phone) {
        record("phoneResult", phone);
    }
}
