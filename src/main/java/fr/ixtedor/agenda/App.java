/*
 * Initialises S, AutoUpdate and Trial, in that order, at process start.
 */
package fr.ixtedor.agenda;

import android.app.Application;

public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        S.init(this);
        AutoUpdate.init(this);
        Trial.init(this);
    }
}
