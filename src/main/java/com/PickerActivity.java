package com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Opens the system's photo picker and finishes with its answer: RESULT_OK with the picked image's
 * content URI as the result's data, or RESULT_CANCELED when the picker is dismissed.
 */
public class PickerActivity extends Activity {
    private static final int RC_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the picker is already open.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, RC_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && uri != null) {
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
