package setup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Makes sure the default Firebase app exists before FirebaseMessaging is used. It is built from
 * the google_app_id, google_api_key, gcm_defaultSenderId and project_id strings.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static void init(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
