/*
 * One Robolectric start-up test: AppHost.start with a URL-encoded referrer must leave MainActivity
 * resumed and hand native the decoded referrer, so utm_source%3Dapp%26utm_medium%3Dcpc becomes
 * utm_source=app&utm_medium=cpc.
 */
package com.dordaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startResumesAndHandsTheDecodedReferrerToNative() {
        MainActivity activity = AppHost.start("utm_source%3Dapp%26utm_medium%3Dcpc").get();

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        // The message lists every recorded call if the expected one is missing.
        assertTrue(NativeSide.calls.toString(), NativeSide.calls.contains("referrerResult(utm_source=app&utm_medium=cpc)"));
    }
}
