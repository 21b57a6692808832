// Stand-in for the Firebase SDK's FirebaseApp (not served by any registry here).
// There is no Firebase project to reach: initializeApp just hands back one shared instance.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
