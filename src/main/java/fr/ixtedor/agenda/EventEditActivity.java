/*
 * The event editor. Not written yet (its own issue).
 */
package fr.ixtedor.agenda;

import android.app.Activity;

/** Éditeur de rendez-vous. */
public class EventEditActivity extends Activity {
}
