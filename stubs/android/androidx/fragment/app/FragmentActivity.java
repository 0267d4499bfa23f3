// Stand-in for AndroidX Fragment's FragmentActivity: a plain Activity, no fragment support.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
