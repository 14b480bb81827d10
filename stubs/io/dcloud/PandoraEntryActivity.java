// Stand-in for the uni-app host's activity (not served by any registry): the page's activity,
// which MediaPlaybackService opens from its notification.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
