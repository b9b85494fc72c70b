/*
 * Connects a Qt application to Android platform services. Native-side code calls the public
 * methods, and results that arrive later come back through the static native methods at the end.
 * Those results arrive through activity results, permission callbacks, broadcast receivers and
 * Play services task listeners. onCreate sets up audio, the Google sign-in client, full-screen
 * window flags, back handling, keyboard tracking, the ringer receiver and the install-referrer
 * query, and onDestroy removes the back callback and receivers. The request codes pair each
 * launched request with its branch in onActivityResult or onRequestPermissionsResult. Volume key
 * presses and ringer-mode broadcasts share m_volChanged and m_ringerMode, which isSilent reads.
 */
package com.dordaria;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SizeF;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Dortelin.R;
import com.KeyboardProvider;
import com.PickerActivity;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLDecoder;
import java.util.List;
import java.util.Set;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Runs inside the Qt activity host, so every UI-facing call here must be made on the UI thread;
 * several public methods wrap their work in runOnUiThread for that reason.
 */
public class MainActivity extends QtActivity {
    private static final String TAG = "Dortelin";

    /**
     * Request codes keep each result apart: 100, 200 and 700 are matched in onActivityResult, and
     * 300, 400, 500 and 600 in onRequestPermissionsResult, so each value must stay distinct within
     * its handler.
     */
    private static final int RC_GOOGLE_SIGN_IN = 200;
    private static final int RC_SELECT_PHOTO = 100;
    private static final int RC_SELECT_PHOTO_PERMISSION = 300;
    private static final int RC_CAMERA_PERMISSION = 400;
    private static final int RC_MIC_PERMISSION = 500;
    private static final int RC_STATE_PERMISSION = 600;
    private static final int RC_PHONE_REQUEST = 700;

    /**
     * Set in onCreate; isSilent and clickSfx check it for null, while onKeyDown, isHeadsetOn and
     * setScreenOn assume onCreate has already run.
     */
    private AudioManager m_audioManager = null;
    private GoogleSignInClient m_googleAuth = null;
    /**
     * Holds -1 until onCreate reads the real mode, and is refreshed by m_ringerReceiver; isSilent
     * uses it only when m_audioManager is null.
     */
    private int m_ringerMode = -1;
    /**
     * Set true by a volume key press and cleared on every ringer-mode broadcast; while true,
     * isSilent returns false regardless of the ringer mode.
     */
    private boolean m_volChanged = false;
    /**
     * Kept so onDestroy can unregister the same instance it registered; it stays null below API
     * 33, where back arrives through onKeyDown instead.
     */
    private OnBackInvokedCallback m_backCallback = null;
    /**
     * Guards against registering m_smsReceiver twice and makes onDestroy unregister it only when
     * it was registered, since unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean m_smsRegistered = false;

    /**
     * On each ringer-mode change, drops the volume-key override, caches the new mode and signals
     * the native side through updateVolume, in that order so isSilent already sees the new state.
     */
    private BroadcastReceiver m_ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_volChanged = false;
            if (m_audioManager != null)
                m_ringerMode = m_audioManager.getRingerMode();

            updateVolume();
        }
    };

    /**
     * Only a SUCCESS status forwards anything; any other status from the retriever ends with no
     * callback, so the native side sees only successful messages.
     */
    private BroadcastReceiver m_smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

                Bundle extras = intent.getExtras();

                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // The whole message text is passed on as is; nothing here extracts a code
                        // from it.
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        smsCodeResult(message);
                        break;
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the application context for the org.webrtc library, which reads it from
        // ContextUtils rather than taking a context per call.
        org.webrtc.ContextUtils.initialize(getApplicationContext());

        m_audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Seeds the cached ringer mode before any broadcast arrives, so isSilent has a real value
        // from the start.
        m_ringerMode = m_audioManager.getRingerMode();

        try {
            // Sound effects must be loaded for playSoundEffect in clickSfx to produce sound; a
            // failure here is only logged.
            m_audioManager.loadSoundEffects();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Asks for an ID token for the client id in resources plus the email; that ID token is
            // what onActivityResult later passes to userLoggedIn. If building fails, m_googleAuth
            // stays null and login("google") returns without any callback.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.google_client_id))
                    .requestEmail()
                    .build();

            m_googleAuth = GoogleSignIn.getClient(this, gso);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These flags hide the status bar and let content draw under it, which is why the Qt side
        // needs the values from requestInsets to pad its layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // From API 33 back gestures reach this callback, while onKeyDown forwards KEYCODE_BACK
        // only below API 33, so each back press reaches backPressed exactly once on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_backCallback = () -> {
                backPressed();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, m_backCallback);
        }

        try {
            // Lets the window extend into the display cutout on the short edges and behind the
            // system bars; failures on devices lacking these options are logged and the window
            // keeps its defaults.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each keyboard height change is forwarded unchanged to the native side through
        // keyboardHeightChanged.
        new KeyboardProvider(this).init().setListener(new KeyboardProvider.KeyboardListener() {
            @Override
            public void onHeightChanged(int height) {
                keyboardHeightChanged(height);
            }
        });

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(m_ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The referrer is read only on OK. It is URL-decoded as UTF-8, sent through
        // referrerResult, and then the connection is closed. For example, "utm_source%3Dabc"
        // becomes "utm_source=abc". Other response codes are only logged or ignored, and
        // referrerResult is never called for them.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            String referrer = URLDecoder.decode(referrerUrl, "UTF-8");
                            Log.d(TAG, "referrerUrl is: " + referrerUrl);
                            Log.d(TAG, "referrer is: " + referrer);
                            referrerResult(referrer);
                            // If reading or decoding throws first, this line is skipped and the
                            // connection stays open.
                            referrerClient.endConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.w(TAG, "Referrer not supported..");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.w(TAG, "Fail to establish referrer connection.");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Kept as a field so the setup listener in onCreate can read the referrer through the same
     * client it connected.
     */
    private InstallReferrerClient referrerClient;

    public void quitApp() {
        try {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity; System.exit(0) then ends the whole process, Qt runtime included.
            finishAffinity();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "google" is handled. It launches the sign-in screen, and the token arrives later
     * through onActivityResult under RC_GOOGLE_SIGN_IN. Any other platform, or a null client,
     * returns with no callback. Only an exception here reports an empty id at once.
     */
    public void login(String platform) {
        try {
            if ("google".equals(platform)) {
                if (m_googleAuth != null) {
                    Intent signInIntent = m_googleAuth.getSignInIntent();
                    startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            userLoggedIn(platform, "");
        }
    }

    /**
     * Every path ends in exactly one ageResult call: the success listener, the failure listener,
     * or the catch when the request cannot even be issued. A null installId is sent as an empty
     * string, so the native side never receives null.
     */
    public void requestAge() {
        try {
            AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(this);
            ageSignalsManager
                    .checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(ageSignalsResult -> {
                        String installId = ageSignalsResult.installId();
                        String status = "unknown";
                        // A null userStatus stays "unknown". Any non-null status other than VERIFIED
                        // and UNKNOWN is reported as "denied".
                        if (ageSignalsResult.userStatus() != null) {
                            if (ageSignalsResult.userStatus().equals(AgeSignalsVerificationStatus.VERIFIED)) {
                                status = "verified";
                            } else if (!ageSignalsResult.userStatus().equals(AgeSignalsVerificationStatus.UNKNOWN)) {
                                status = "denied";
                            } else {
                                status = "unknown";
                            }
                        }

                        ageResult(status, installId != null ? installId : "");
                    })
                    .addOnFailureListener(ex -> {
                        // Age signals could not be obtained; report an unknown status.
                        Log.e(TAG, "Age request failed", ex);

                        ageResult("unknown", "");
                    });
        } catch (Exception e) {
            e.printStackTrace();

            ageResult("unknown", "");
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered before super.onDestroy, while the dispatcher is still
        // usable, and nulled so a second pass cannot unregister it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (m_backCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(m_backCallback);
                m_backCallback = null;
            }
        }
        unregisterReceiver(m_ringerReceiver);
        if (m_smsRegistered)
            unregisterReceiver(m_smsReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Lets the screen turn off while the activity is not in the foreground; after resuming,
        // setScreenOn(true) must be called again to keep it on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            switch (keyCode)
            {
                // Below API 33 the back key is consumed and routed to backPressed; from API 33 it
                // falls through to the superclass because the OnBackInvokedCallback already
                // handles it.
                case KeyEvent.KEYCODE_BACK: {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        backPressed();
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Volume keys adjust the voice-call stream rather than the default stream,
                    // show the system volume panel, and are consumed so nothing else reacts.
                    // Setting m_volChanged makes isSilent report false until the next ringer-mode
                    // change.
                    m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    updateVolume();
                    m_volChanged = true;
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    updateVolume();
                    m_volChanged = true;
                    return true;
                default:
                    break;
            }

            // All other keys, including back from API 33, go to the Qt activity's own handling.
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean isHeadsetOn() {
        // Returns true as soon as any output device is a wired headset or headphones, or a
        // Bluetooth SCO or A2DP device; with none of these, or no devices at all, it returns
        // false.
        AudioDeviceInfo[] audioDevices = m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (int i = 0; i < audioDevices.length; i++) {
            AudioDeviceInfo deviceInfo = audioDevices[i];
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when no volume key was pressed since the last ringer change and the ringer
     * is not in normal mode. For example, vibrate mode with no volume press gives true, and the
     * same mode after one volume press gives false. The live ringer mode is preferred, with the
     * cached one used only when there is no audio manager.
     */
    public boolean isSilent() {
        if (m_audioManager == null) {
            return !m_volChanged && m_ringerMode != AudioManager.RINGER_MODE_NORMAL;
        } else {
            return !m_volChanged && m_audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        }
    }

    /**
     * Runs on the UI thread and reports the insets in pixels in the order top, bottom, left,
     * right. When the decor view has no root insets yet, typically before it is attached, nothing
     * is reported and the caller must ask again.
     */
    public void requestInsets() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
                    if (insets != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // From API 30, the insets are the union of the navigation bars and the
                            // display cutout on each side, read in one call.
                            Insets ins = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                            setWindowInsets(ins.top, ins.bottom, ins.left, ins.right);
                        } else {
                            int bottom = insets.getStableInsetBottom();
                            int left = insets.getStableInsetLeft();
                            int right = insets.getStableInsetRight();
                            // Below API 30, top comes only from the cutout, so the status bar is
                            // not counted. The other sides add cutout insets to the stable insets.
                            // For example, a stable bottom of 48 plus a cutout bottom of 0 gives
                            // 48.
                            int top = 0;

                            DisplayCutout cutout = insets.getDisplayCutout();
                            if (cutout != null) {
                                top = cutout.getSafeInsetTop();
                                bottom += cutout.getSafeInsetBottom();
                                left += cutout.getSafeInsetLeft();
                                right += cutout.getSafeInsetRight();
                            }

                            setWindowInsets(top, bottom, left, right);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Besides keeping the screen on or letting it sleep, it routes audio to the speaker only when
     * no headset is connected. For example, plugging in wired headphones and calling this turns
     * the speakerphone off. The route is changed only when it differs from the current one.
     */
    public void setScreenOn(boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                try {
                    boolean isSpeaker = !isHeadsetOn();
                    if (m_audioManager.isSpeakerphoneOn() != isSpeaker) {
                        m_audioManager.setSpeakerphoneOn(isSpeaker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the UI thread and skipped entirely when there is no audio manager; it relies on
     * loadSoundEffects having run in onCreate.
     */
    public void clickSfx() {
        if (m_audioManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
            });
        }
    }

    /**
     * Equal manufacturer and brand, or equal product and model, appear once. The comparison is
     * case-sensitive, so names differing only in case both appear. For example, manufacturer and
     * brand "Acme", product "a1", model "A1 Pro" and ABI "arm64-v8a" give "Android Acme a1 A1 Pro
     * arm64-v8a".
     */
    public String getDeviceModel() {
        String phoneModel = "Android ";
        if (Build.MANUFACTURER.equals(Build.BRAND)) {
            phoneModel += Build.MANUFACTURER;
        } else {
            phoneModel += Build.MANUFACTURER + " " + Build.BRAND;
        }
        if (Build.PRODUCT.equals(Build.MODEL)) {
            phoneModel += " " + Build.PRODUCT;
        } else {
            phoneModel += " " + Build.PRODUCT + " " + Build.MODEL;
        }
        phoneModel += " " + Build.CPU_ABI;

        return phoneModel;
    }

    public String getDeviceId2() {
        // Concatenates the ANDROID_ID setting and the build fingerprint with no separator between
        // them.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + Build.FINGERPRINT;
    }

    public String storageLocation() {
        // Returns the path of the primary external storage root as a plain string.
        return Environment.getExternalStorageDirectory().getPath();
    }

    public void bringToForeground() {
        // Starts this activity with the same action and category the launcher uses.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }

    public void share(String path, String media) {
        // For "file" no share sheet appears; a media-scan broadcast makes the file at path visible
        // to media apps. Every other value shares path as an mp4 stream.
        if ("file".equals(media)) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(path)));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));

            List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
            // When media names one of the four supported targets and an activity from that package
            // is installed, the first such activity receives an explicit intent and the method
            // returns. Otherwise the loop falls through to the chooser, for example when the named
            // app is missing or media is an unknown name.
            for (ResolveInfo info : resInfos) {
                if ("facebook".equals(media)) {
                    if ("com.facebook.katana".equals(info.activityInfo.packageName)) {
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        startActivity(shareIntent);
                        return;
                    }
                } else if ("twitter".equals(media)) {
                    if ("com.twitter.android".equals(info.activityInfo.packageName)) {
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        startActivity(shareIntent);
                        return;
                    }
                } else if ("instagram".equals(media)) {
                    if ("com.instagram.android".equals(info.activityInfo.packageName)) {
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        startActivity(shareIntent);
                        return;
                    }
                } else if ("snapchat".equals(media)) {
                    if ("com.snapchat.android".equals(info.activityInfo.packageName)) {
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        startActivity(shareIntent);
                        return;
                    }
                }
            }

            startActivity(Intent.createChooser(shareIntent, "Share using"));
        }
    }

    /**
     * Both the subject and the text go to the chooser's target; title is shown only as the chooser
     * heading.
     */
    public void shareText(String text, String subject, String title) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(shareIntent, title));
    }

    public void selectPhoto() {
        // The selected image comes back through onActivityResult under RC_SELECT_PHOTO and reaches
        // the native side as a URI string via selectResult.
        Intent intent = new Intent(MainActivity.this, PickerActivity.class);
        startActivityForResult(intent, RC_SELECT_PHOTO);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system
     * request and returns false, and the final answer arrives later through
     * permissionStatus("camera", ...). A false result therefore means pending, not denied.
     */
    public boolean checkCamPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                RC_CAMERA_PERMISSION);

        return false;
    }

    /**
     * Same flow as checkCamPermission, with the answer delivered later as permissionStatus("mic",
     * ...).
     */
    public boolean checkMicPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                RC_MIC_PERMISSION);

        return false;
    }

    /**
     * Each request asks for a single permission, so only grantResults[0] is read. An empty array,
     * as after a cancelled dialog, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case RC_SELECT_PHOTO_PERMISSION: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // After storage access is granted, a system image chooser is opened
                            // under RC_SELECT_PHOTO, so its result takes the same onActivityResult
                            // path as PickerActivity.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "Select a photo"), RC_SELECT_PHOTO);
                        } else {
                            Toast.makeText(MainActivity.this, "You need to allow storage access to be able to select the photo", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case RC_CAMERA_PERMISSION: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionStatus("camera", true);
                        } else {
                            permissionStatus("camera", false);
                            Toast.makeText(MainActivity.this, "You need to allow camera access to be able to use this app", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case RC_MIC_PERMISSION: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionStatus("mic", true);
                        } else {
                            permissionStatus("mic", false);
                            Toast.makeText(MainActivity.this, "You need to allow audio access to be able to use this app", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case RC_STATE_PERMISSION: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Only a grant produces a callback here; a denial leaves
                            // fingerprintAvailable uncalled.
                            fingerprintAvailable(getDeviceId2());
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * The hint picker is launched through startIntentSenderForResult, and the chosen number is
     * read back in onActivityResult under RC_PHONE_REQUEST. Every failure here is only logged, so
     * phoneResult is never called on those paths.
     */
    public void requestPhoneNumber() {
        try {
            GetPhoneNumberHintIntentRequest request = GetPhoneNumberHintIntentRequest.builder().build();
            Identity.getSignInClient(this)
                    .getPhoneNumberHintIntent(request)
                    .addOnSuccessListener(pendingIntent -> {
                        try {
                            startIntentSenderForResult(
                                    pendingIntent.getIntentSender(),
                                    RC_PHONE_REQUEST,
                                    null,
                                    0,
                                    0,
                                    0);
                        } catch (Exception e) {
                            Log.e(TAG, "Launching the PendingIntent failed", e);
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Phone Number Hint failed", e));
        } catch (Exception e) {
            Log.e(TAG, "Error ", e);
        }
    }

    public void startSmsRetriever() {
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);

        // The matching SMS message will be sent via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        client.startSmsRetriever();

        // The receiver only accepts broadcasts from senders holding SmsRetriever.SEND_PERMISSION.
        // It is registered once and stays until onDestroy.
        if (!m_smsRegistered)
            registerReceiver(m_smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);
        // Set on every call so later calls skip registration; the receiver then stays registered
        // until onDestroy.
        m_smsRegistered = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass is called first so the Qt host still sees every result before this switch
        // handles its own codes.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case RC_SELECT_PHOTO:
                    // A cancelled pick or a null URI produces no callback.
                    if (resultCode == RESULT_OK) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            Log.d(TAG, "Selected photo: " + uri.toString());

                            selectResult(uri.toString());
                        }
                    }
                    break;
                case RC_GOOGLE_SIGN_IN:
                    // This branch ignores resultCode and relies on the task to report failure. Any
                    // failure, including cancellation, sends userLoggedIn with an empty id, so a
                    // launched sign-in always ends in one callback.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        userLoggedIn("google", account != null ? account.getIdToken() : "");
                    } catch (ApiException e) {
                        e.printStackTrace();

                        // The ApiException status code indicates the detailed failure reason.
                        Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                        userLoggedIn("google", "");
                    }
                    break;
                case RC_PHONE_REQUEST:
                    // Only RESULT_OK is read; a dismissed picker or an ApiException leaves
                    // phoneResult uncalled.
                    if (resultCode == RESULT_OK) {
                        try {
                            String phone = Identity.getSignInClient(this).getPhoneNumberFromIntent(data);
                            phoneResult(phone);
                        } catch (ApiException e) {
                            Log.e(TAG, "Error ", e);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void firebaseSubscribe(String topic) {
        // The listener is empty, so neither success nor failure of the subscription reaches the
        // native side.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    public void firebaseUnsubscribe(String topic) {
        // As with subscribing, the completion of the unsubscribe is not reported anywhere.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    public void rateUs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                    // The review flow is launched only when the request succeeds; failures end
                    // silently, and whether the dialog appears is decided by Play, not by this
                    // code.
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We got the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();

                            manager.launchReviewFlow(MainActivity.this, reviewInfo);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns {widest front id, widest back id} ranked by horizontal field of view, or an empty
     * array unless both facings are found. For example, back lenses of 65 and 105 degrees yield
     * the 105-degree one. Because the comparison is strict, the first camera seen wins a tie.
     * External cameras and those without a computable field of view are never chosen.
     */
    public String[] getWidestBackAndFrontCameraIds() {
        try {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cm.getCameraIdList();

            double bestBackWidth = -1.0;
            double bestFrontWidth = -1.0;

            String backId = "";
            String frontId = "";

            for (String id : ids) {
                // If the camera provides physical IDs, evaluate those instead of the logical id.
                // Fallback to the logical ID otherwise.
                boolean evaluated = false;

                CameraCharacteristics chars = cm.getCameraCharacteristics(id);

                Set<String> physical;
                try {
                    physical = chars.getPhysicalCameraIds();
                } catch (Throwable t) { // if vendor/OS misbehaves or lacks the API
                    physical = null;
                }

                // A logical camera with physical members is judged only by those members, and the
                // returned id can be a physical one.
                if (physical != null && !physical.isEmpty()) {
                    for (String pid : physical) {
                        CameraCharacteristics pchars = cm.getCameraCharacteristics(pid);

                        double w = horizontalFovDegrees(pchars);
                        Integer lf = pchars.get(CameraCharacteristics.LENS_FACING);
                        if (lf == null || w <= 0) continue;

                        if (lf == CameraCharacteristics.LENS_FACING_BACK && w > bestBackWidth) {
                            bestBackWidth = w;
                            backId = pid;
                        } else if (lf == CameraCharacteristics.LENS_FACING_FRONT && w > bestFrontWidth) {
                            bestFrontWidth = w;
                            frontId = pid;
                        }
                    }
                    evaluated = true;
                }

                if (!evaluated) {
                    // Fallback: logical id
                    double w = horizontalFovDegrees(chars);
                    Integer lf = chars.get(CameraCharacteristics.LENS_FACING);
                    if (lf == null || w <= 0) continue;

                    if (lf == CameraCharacteristics.LENS_FACING_BACK && w > bestBackWidth) {
                        bestBackWidth = w;
                        backId = id;
                    } else if (lf == CameraCharacteristics.LENS_FACING_FRONT && w > bestFrontWidth) {
                        bestFrontWidth = w;
                        frontId = id;
                    }
                }
            }

            // A partial result is never returned; a device with only a back camera gets an empty
            // array, the same as on an error.
            if (backId != "" && frontId != "") {
                return new String[]{frontId, backId}; // [0]=widest front, [1]=widest back
            }

            // No identifiable sensors found
            return new String[0];
        } catch (Exception e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    // Horizontal FOV in degrees from the first listed focal length and physical width.
    private static double horizontalFovDegrees(@NonNull CameraCharacteristics c) {
        // The -1 return makes callers skip the camera, because they accept only positive widths.
        float[] focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF phys = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (focals == null || focals.length == 0 || phys == null) {
            return -1.0;
        }

        // Only the first listed focal length counts, so a zoom lens is judged at that single
        // length.
        float focal = focals[0];

        if (focal <= 0 || phys.getWidth() <= 0) {
            return -1.0;
        }

        // FOV = 2 * atan( sensorWidth / (2 * focalLength) )
        double radians = 2.0 * Math.atan(phys.getWidth() / (2.0 * focal));

        // Sensor width and focal length are both in millimetres. For example, a width of 6.4 and a
        // focal length of 4.0 give atan(0.8) = 38.66 degrees, doubled to about 77.3.
        return Math.toDegrees(radians);
    }

    /**
     * These native methods carry results back to the Qt side. This one is called only from the
     * RC_STATE_PERMISSION grant branch, with the getDeviceId2 value.
     */
    static private native void fingerprintAvailable(String sn);

    /**
     * Receives the URL-decoded referrer and only on an OK connection.
     */
    static private native void referrerResult(String referrer);

    /**
     * Called with "camera" or "mic" and the grant outcome, completing checkCamPermission and
     * checkMicPermission.
     */
    static private native void permissionStatus(String permission, boolean isGranted);

    static private native void selectResult(String uri);

    /**
     * Receives each keyboard height change reported by KeyboardProvider.
     */
    static private native void keyboardHeightChanged(int height);

    /**
     * Takes no arguments; it only signals that the volume or ringer state changed after a volume
     * key press or a ringer broadcast.
     */
    static private native void updateVolume();

    /**
     * Reached from the back callback on API 33 and later, and from onKeyDown below that.
     */
    static private native void backPressed();

    static private native void setWindowInsets(int top, int bottom, int left, int right);

    /**
     * An empty userid means sign-in failed or was cancelled; on success it holds the Google ID
     * token.
     */
    static private native void userLoggedIn(String source, String userid);

    static private native void ageResult(String status, String installId);

    /**
     * Receives the full SMS text from m_smsReceiver, only for SUCCESS broadcasts.
     */
    static private native void smsCodeResult(String code);

    static private native void phoneResult(String phone);
}
