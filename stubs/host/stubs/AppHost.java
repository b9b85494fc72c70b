// The host's part of a start, which Android, the Play Store and Qt for Android do on a device,
// done here with Robolectric. Shared by the start command (Start) and the tests.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordaria.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public final class AppHost {
    private AppHost() {
    }

    /** Installs the Play Store with the referrer, then takes MainActivity through create, start and resume. */
    public static ActivityController<MainActivity> start(String referrer) {
        PlayStoreReferrer.install(referrer);
        // Each start is a new process on a device: nothing of Firebase's is left from an earlier one.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(
                AppHost.class.getClassLoader(), "com.google.firebase.messaging.TopicsStore", "clearCaches");
        // Android creates the manifest's providers before any activity; Firebase initialises there.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.Dortelin.firebaseinitprovider");
        // Stands in for the manifest's android:enableOnBackInvokedCallback, which aapt cannot write.
        ShadowApplication.setEnableOnBackInvokedCallback(true);

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }
}
