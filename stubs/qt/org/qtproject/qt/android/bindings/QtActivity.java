// Stand-in for Qt for Android's QtActivity, the host activity that no registry here serves.
// A plain Activity: the Qt runtime and the app's C++ side are not part of this project.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
