/*
 * Robolectric tests of MainActivity's device jobs: volume and ringer, back handling, window and
 * keyboard insets, screen flags, sounds, device strings, sharing, photo picking, permissions and
 * camera choice. Each test begins with AppHost.start, which installs a referrer, takes a fresh
 * MainActivity through create, start and resume, and idles the main looper. It then clears
 * NativeSide.calls, so only the calls a test itself causes are compared. Native callbacks land in
 * that list as strings such as "updateVolume()", and some tests assert on it. Others read
 * Robolectric shadows of the audio manager, window attributes, package manager and started
 * intents. idle() runs whatever is queued on the main looper before such a check.
 */
package com.dordaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.SizeF;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.PickerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Lifecycle controller for the activity; the back and screen tests pause and stop the activity
     * through it.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private AudioManager audio;

    /**
     * Runs before each test. calls is cleared after start because starting already records
     * callbacks, such as the referrer result that StartTest checks.
     */
    @Before
    public void start() {
        app = AppHost.start("utm_source%3Dtest");
        activity = app.get();
        audio = activity.getSystemService(AudioManager.class);
        NativeSide.calls.clear();
    }

    /**
     * Robolectric's main looper holds posted tasks and broadcasts until idled, so the checks after
     * it would otherwise miss their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException when calls is empty, so it only fits after a callback is
     * expected.
     */
    private static String lastCall() {
        return NativeSide.calls.get(NativeSide.calls.size() - 1);
    }

    @Test
    public void volumeKeysAdjustTheCallStreamAndOverrideTheRingerUntilItChanges() {
        // The ringer starts silent, so isSilent starts true; the voice-call stream is set to 3.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(activity.isSilent());
        int volume = 3;
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);

        // Volume up then down moves the voice-call stream from 3 to 4 and back to 3. Each key
        // returns true, so it is consumed, and each records one updateVolume().
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(List.of("updateVolume()", "updateVolume()"), NativeSide.calls);
        // The key presses override the silent ringer, so isSilent is false although the ringer
        // mode is still silent.
        assertFalse(activity.isSilent());

        // idle() delivers the ringer-mode broadcast, which records a third call and drops the
        // override. isSilent then follows the ringer again: vibrate counts as silent and normal
        // does not.
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(3, NativeSide.calls.size());
        assertTrue(activity.isSilent());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(activity.isSilent());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(activity.isSilent());
    }

    @Test
    public void backCallsNativeUntilDestroyUnregistersIt() {
        // The back callback registered on the window's dispatcher, reached through the decor
        // view's view root.
        android.window.WindowOnBackInvokedDispatcher dispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // Invoking the top callback is what a back gesture does; here it records backPressed().
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(List.of("backPressed()"), NativeSide.calls);

        // After pause and stop, the activity is destroyed through Instrumentation. The dispatcher
        // is then left with no top callback, so the callback registered at start is removed on
        // destroy.
        app.pause().stop();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        assertNull(dispatcher.getTopCallback());
    }

    /**
     * Adds or updates the inset source of one type with the given frame. createId with a null
     * owner and index 0 gives the same id for the same type, so a second call for that type moves
     * the same source.
     */
    private static void addSource(InsetsState state, int type, Rect frame) {
        state.getOrCreateSource(InsetsSource.createId(null, 0, type), type).setFrame(frame);
    }

    @Test
    public void requestInsetsReportsNavigationBarAndCutoutButNotStatusBar() {
        // What the window manager sends: a status bar and a cutout at the top, a navigation bar below.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // A copy of the controller's current state. onStateChanged then applies it with the three
        // sources added, as a state sent by the window manager would be.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        addSource(state, WindowInsets.Type.statusBars(), new Rect(0, 0, 320, 40));
        addSource(state, WindowInsets.Type.displayCutout(), new Rect(0, 0, 320, 30));
        addSource(state, WindowInsets.Type.navigationBars(), new Rect(0, 420, 320, 470));
        root.getInsetsController().onStateChanged(state);
        idle();

        activity.requestInsets();
        idle();
        // Expected setWindowInsets(top, bottom, left, right) = (30, 50, 0, 0). Top 30 is the
        // cutout's height, not the status bar's 40, and bottom 50 is the navigation bar's 470 -
        // 420.
        assertEquals(List.of("setWindowInsets(30, 50, 0, 0)"), NativeSide.calls);
    }

    @Test
    public void screenOnKeepsTheScreenAndRoutesToSpeakerUnlessAHeadsetIsOn() {
        // Only these two flags are compared through the mask, so other flags on the window do not
        // affect the checks.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        activity.setScreenOn(true);
        idle();
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        // setScreenOn(true) sets both flags and turns the speakerphone on.
        assertTrue(audio.isSpeakerphoneOn());

        // With a wired headset among the output devices, setScreenOn(false) clears both flags and
        // the speakerphone is off.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).setOutputDevices(List.of(headset));
        activity.setScreenOn(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertFalse(audio.isSpeakerphoneOn());

        activity.setScreenOn(true);
        idle();
        // Pausing clears the flags that setScreenOn(true) set again just before.
        app.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
    }

    /** AudioManager's sound effects reach no service under Robolectric: this records them. */
    @Implements(AudioManager.class)
    public static class SoundEffects extends ShadowAudioManager {
        /**
         * Static, so it outlives a test; the test clears it before use.
         */
        static final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            // Keeps only the effect type and plays nothing.
            played.add(effectType);
        }
    }

    @Test
    @Config(shadows = SoundEffects.class)
    public void clickSfxPlaysTheKeyClick() {
        SoundEffects.played.clear();
        activity.clickSfx();
        idle();
        assertEquals(List.of(AudioManager.FX_KEY_CLICK), SoundEffects.played);
    }

    @Test
    public void deviceStrings() {
        // The model string is "Android", then manufacturer, brand, product and model, then the CPU
        // ABI, with a repeated value given once. Brand abc repeats manufacturer abc and appears
        // once, while product p1 and model P1 differ in case, so both stay.
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setBrand("abc");
        ShadowBuild.setProduct("p1");
        ShadowBuild.setModel("P1");
        assertEquals("Android abc p1 P1 " + Build.CPU_ABI, activity.getDeviceModel());
        // Now brand xyz differs from the manufacturer and stays, while product p1 and model p1 are
        // equal and appear once.
        ShadowBuild.setBrand("xyz");
        ShadowBuild.setModel("p1");
        assertEquals("Android abc xyz p1 " + Build.CPU_ABI, activity.getDeviceModel());

        // getDeviceId2 is ANDROID_ID followed directly by the build fingerprint: a1b2 +
        // vendor/build:15.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setFingerprint("vendor/build:15");
        assertEquals("a1b2vendor/build:15", activity.getDeviceId2());

        // storageLocation gives the external storage directory's path.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), activity.storageLocation());
    }

    @Test
    public void bringToForegroundLaunchesMainActivity() {
        // bringToForeground starts MainActivity with a main action and launcher category intent.
        activity.bringToForeground();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void shareScansFilesAndSendsToAnInstalledAppElseOpensTheChooser() {
        // The "file" target only broadcasts a media-scanner request for the path, parsed as a Uri,
        // and starts no activity.
        activity.share("/sdcard/clip.mp4", "file");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("/sdcard/clip.mp4"), scan.getData());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An activity is registered for ACTION_SEND of video/mp4. The next share goes straight to
        // that activity's class, with the path as EXTRA_STREAM.
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.share.ShareHandler";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4"), instagram);

        activity.share("/sdcard/clip.mp4", "instagram");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.share.ShareHandler", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/mp4", sent.getType());
        assertEquals(Uri.parse("/sdcard/clip.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // No handler is registered for this target, so it gets a chooser wrapping an ACTION_SEND
        // that has no component.
        activity.share("/sdcard/clip.mp4", "twitter");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertNull(inner.getComponent());
    }

    @Test
    public void shareTextPutsTextAndSubjectInTheirPlaces() {
        // The arguments go to EXTRA_TEXT, EXTRA_SUBJECT and the chooser's EXTRA_TITLE, in that
        // order.
        activity.shareText("Join me", "Invitation", "Share with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", inner.getType());
        assertEquals("Join me", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invitation", inner.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Runs PickerActivity as Android would for MainActivity's request and hands its result back. */
    private void pickPhoto(int resultCode, Intent pickerAnswer) {
        // selectPhoto starts PickerActivity for a result, and that request's intent is used to
        // build the picker.
        activity.selectPhoto();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // setup() runs onCreate with no saved state, so the picker opens the system picker. The
        // assertion requires ACTION_PICK_IMAGES, the TIRAMISU-and-up branch.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult open = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, open.intent.getAction());
        // The system picker's answer makes PickerActivity set its result and finish.
        shadowOf(picker).receiveResult(open.intent, resultCode, pickerAnswer);
        assertTrue(picker.isFinishing());

        // The picker's result code and intent return to MainActivity under the request it made.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void selectPhotoReportsThePickedUriAndNothingWhenCancelled() {
        // An OK answer with a content URI reaches native as selectResult with the URI as a string.
        pickPhoto(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/0/42")));
        assertEquals(List.of("selectResult(content://media/picker/0/42)"), NativeSide.calls);

        pickPhoto(Activity.RESULT_CANCELED, null);
        // calls is not cleared between the two picks, so a size still of 1 shows that the
        // cancelled pick recorded nothing.
        assertEquals(1, NativeSide.calls.size());
    }

    @Test
    public void permissionChecksAskAndReportAndroidsAnswer() {
        String[] camera = {Manifest.permission.CAMERA};
        // Without the permission, checkCamPermission returns false and asks Android for CAMERA. A
        // denial records permissionStatus(camera, false) and shows a toast.
        assertFalse(activity.checkCamPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(camera, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("permissionStatus(camera, false)", lastCall());
        assertEquals("You need to allow camera access to be able to use this app", ShadowToast.getTextOfLatestToast());

        assertFalse(activity.checkMicPermission());
        request = shadowOf(activity).getLastRequestedPermission();
        // The mic request is answered for whatever permissions it asked, granted, and reports
        // permissionStatus(mic, true).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("permissionStatus(mic, true)", lastCall());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is granted, the check returns true.
        assertTrue(activity.checkCamPermission());
    }

    @Test
    public void photoAndStatePermissionAnswersOpenTheImageChooserAndReportTheFingerprint() {
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, granted);
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());

        // Request code 600 with an empty result array records nothing. A grant records
        // fingerprintAvailable with getDeviceId2's value.
        activity.onRequestPermissionsResult(600, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[0]);
        idle();
        assertTrue(NativeSide.calls.isEmpty());
        activity.onRequestPermissionsResult(600, new String[]{Manifest.permission.READ_PHONE_STATE}, granted);
        idle();
        assertEquals(List.of("fingerprintAvailable(" + activity.getDeviceId2() + ")"), NativeSide.calls);
    }

    /**
     * Registers a camera with one focal length and a sensor 0.75 times as tall as it is wide. With
     * physicalIds it becomes a logical multi-camera, and its physical ids are stored as
     * NUL-separated, NUL-terminated bytes: "2", "3" gives 2\03\0.
     */
    private void addCamera(String id, int facing, float focal, float width, String... physicalIds) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(width, width * 0.75f));
        if (physicalIds.length > 0) {
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
            shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                    (String.join("\0", physicalIds) + "\0").getBytes());
        }
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, chars);
    }

    @Test
    public void widestCamerasScorePhysicalLensesInPlaceOfTheirLogicalCamera() {
        int back = CameraCharacteristics.LENS_FACING_BACK;
        // Logical camera 0 would be widest by its own numbers, but its lenses 2 and 3 are scored instead.
        addCamera("0", back, 1.0f, 6.4f, "2", "3");
        addCamera("2", back, 4.0f, 6.4f);
        addCamera("3", back, 2.0f, 6.4f);
        addCamera("4", back, 4.5f, 6.4f);
        // With back cameras alone, the result is an empty array, not a back id by itself.
        assertArrayEquals(new String[0], activity.getWidestBackAndFrontCameraIds());

        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 3.0f, 4.0f);
        addCamera("5", CameraCharacteristics.LENS_FACING_FRONT, 0f, 4.0f);
        // Every back sensor is 6.4 wide, and the scored back cameras are 2, 3 and 4, so 3 with
        // focal length 2.0 is chosen. The front sensors are both 4.0 wide, and camera 5 with focal
        // length 0 loses to camera 1 with 3.0.
        assertArrayEquals(new String[]{"1", "3"}, activity.getWidestBackAndFrontCameraIds());
    }

    @Test
    public void keyboardHeightChangesReachNative() {
        View decor = activity.getWindow().getDecorView();
        // An IME inset of 600 at the bottom. Dispatching it twice records one
        // keyboardHeightChanged(600), since only a change is reported, and the empty insets after
        // it record 0.
        WindowInsets open = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).build();
        decor.dispatchApplyWindowInsets(open);
        decor.dispatchApplyWindowInsets(open);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(List.of("keyboardHeightChanged(600)", "keyboardHeightChanged(0)"), NativeSide.calls);
    }
}
