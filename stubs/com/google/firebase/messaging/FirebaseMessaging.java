// Stand-in for Firebase Cloud Messaging's client: the real one gets its token from Google Play
// services and Google's servers, which are not here. Only what LavndrPush calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) { this.app = app; }

  /** For the default FirebaseApp; throws IllegalStateException when it is not initialised. */
  public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance()); }

  /** A token from this install's kept id and the sender id; a failed Task without a sender id. */
  public Task<String> getToken() {
    String sender = app.getOptions().getGcmSenderId();
    if (sender == null) return Tasks.forException(new IllegalStateException("no gcmSenderId"));
    SharedPreferences p = app.getApplicationContext().getSharedPreferences("fcm_install", Context.MODE_PRIVATE);
    String id = p.getString("id", null);
    if (id == null) p.edit().putString("id", id = UUID.randomUUID().toString()).apply();
    // The Task is already complete here, whereas Firebase's getToken may complete later, after
    // fetching the token.
    return Tasks.forResult(sender + ":" + id);
  }
}
