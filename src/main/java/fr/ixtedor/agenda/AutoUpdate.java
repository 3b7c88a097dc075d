/*
 * Automatic update offers. Not written yet (its own issue).
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.Application;
import android.view.View;

/** Mises à jour automatiques. */
final class AutoUpdate {
    private AutoUpdate() {}

    static void init(Application app) {}

    static View controls(Activity a) { return new View(a); }

    static void onResume(Activity a) {}
}
