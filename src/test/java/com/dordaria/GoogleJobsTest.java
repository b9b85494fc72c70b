/*
 * Robolectric tests of MainActivity's jobs that run through the Google Play services and Firebase
 * libraries: sign-in, age check, phone number hint, SMS retriever, topic subscriptions and in-app
 * review. Each test starts a fresh MainActivity with AppHost.start and clears NativeSide.calls. It
 * then checks recorded native callbacks, log lines, dialogs or shared preferences. Some of these
 * libraries answer from their own threads, so settle and await poll the main looper in real time
 * rather than idling it once.
 */
package com.dordaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.AppHost;
import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class GoogleJobsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.start("utm_source%3Dtest").get();
        NativeSide.calls.clear();
    }

    /** Lets the Google and Firebase packages' own threads answer on the main looper. */
    private static void settle(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until millis have passed, then once more, so anything
        // posted during the last sleep also runs.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 250 rounds of settle(20), at least five seconds in all. It returns quietly
     * if done never holds, and the assertion after it then fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            settle(20);
        }
    }

    @Test
    public void googleLoginHandsOnTheIdTokenOrEmptyWhenCancelled() {
        // The first source starts nothing for a result. "google" starts sign-in under request code
        // 200.
        activity.login("facebook");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.login("google");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, signIn.requestCode);

        // What Play services return for a signed-in account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", "id-token-1234", "a@example.com", "A", "A", "B",
                null, Long.MAX_VALUE / 2000, "obfuscated", Collections.emptySet());
        // The extras that carry the sign-in account and status. The OK result hands the account's
        // ID token to native, and the cancelled one with no data hands an empty string.
        Intent result = new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("userLoggedIn(google, id-token-1234)", "userLoggedIn(google, )"), NativeSide.calls);
    }

    @Test
    public void requestAgeReportsUnknownOnceWithoutTheAgeService() throws InterruptedException {
        activity.requestAge();
        // Waits for the first callback, then 300 ms more so that a second report would show. Only
        // one ageResult(unknown, ) arrives, with its second argument empty.
        await(() -> !NativeSide.calls.isEmpty());
        settle(300);
        assertEquals(List.of("ageResult(unknown, )"), NativeSide.calls);
    }

    @Test
    public void phoneNumberHintFailsWithoutPlayServicesAndItsResultReachesNative() throws InterruptedException {
        activity.requestPhoneNumber();
        // The library offers a dialog. Cancelling it makes the hint request fail, which is logged
        // under tag Dortelin.
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Play services' library offers to install them; the user dismisses that.
        ShadowDialog.getLatestDialog().cancel();
        settle(200);
        assertTrue(ShadowLog.getLogsForTag("Dortelin").stream().anyMatch(log -> log.msg.equals("Phone Number Hint failed")));

        // What Play services return from the hint: a status and the chosen number.
        Intent hint = new Intent().putExtra("phone_number_hint_result", "+15550100");
        // The status goes in as a serialized extra named status, beside the number.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, hint, "status");
        // Request code 700 with RESULT_CANCELED records nothing; with RESULT_OK the number reaches
        // phoneResult.
        shadowOf(activity).callOnActivityResult(700, Activity.RESULT_CANCELED, hint);
        shadowOf(activity).callOnActivityResult(700, Activity.RESULT_OK, hint);
        assertEquals(List.of("phoneResult(+15550100)"), NativeSide.calls);
    }

    /**
     * Broadcasts an SMS-retrieved intent that requires the retriever's send permission, then idles
     * so the registered receiver runs.
     */
    private void sendSms(int statusCode, String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsRetrieverHandsOnOnlyASuccessfulMessage() {
        // The TIMEOUT broadcast records nothing. Only the SUCCESS one is handed on, with its
        // message whole.
        activity.startSmsRetriever();
        sendSms(CommonStatusCodes.TIMEOUT, "late");
        sendSms(CommonStatusCodes.SUCCESS, "<#> Your code is 123456 FA+9qCX9VSu");
        assertEquals(List.of("smsCodeResult(<#> Your code is 123456 FA+9qCX9VSu)"), NativeSide.calls);
    }

    @Test
    public void firebaseTopicsReachFirebaseMessaging() throws InterruptedException {
        activity.firebaseSubscribe("news");
        activity.firebaseUnsubscribe("offers");
        SharedPreferences topics = activity.getSharedPreferences("com.google.android.gms.appid", 0);
        // Waits until the unsubscribe is queued. The queue then reads S!news,U!offers,, the
        // subscribe and unsubscribe in call order.
        await(() -> topics.getString("topic_operation_queue", "").contains("U!offers"));
        assertEquals("S!news,U!offers,", topics.getString("topic_operation_queue", ""));
    }

    private static boolean playCoreLogged(String message) {
        // True when any PlayCore log line contains message.
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains(message));
    }

    @Test
    public void rateUsAsksForTheReviewFlowWithoutThePlayStore() throws InterruptedException {
        activity.rateUs();
        // The library logs the review request, then logs that no usable Play Store is found, and
        // no activity is started.
        await(() -> playCoreLogged("requestInAppReview (com.Dortelin)"));
        assertTrue(playCoreLogged("Play Store app is either not installed or not the official version"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
