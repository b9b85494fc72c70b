// The start command's entry (README): runs MainActivity with Robolectric as its host, and prints
// the app's log and each native callback.
package stubs;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.dordaria.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = AppHost.start("utm_source%3Dapp%26utm_medium%3Dcpc").get();
        System.out.println("MainActivity: "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }
}
