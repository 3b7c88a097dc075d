/*
 * One day opened from a widget. Not written yet (its own issue).
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Une journée ouverte depuis un widget. */
public class DayActivity extends Activity {

    /** Ouvre une page du site dans le navigateur. */
    static void openWeb(Activity a, String path) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.SERVER_URL + path)));
        } catch (RuntimeException ignored) {}
    }
}
