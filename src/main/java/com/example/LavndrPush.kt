/*
 * Sets up Firebase Cloud Messaging from a google-services.json asset, creates the app's alert
 * notification channel, and sends the device's FCM token together with the session token to a
 * worker endpoint. Each stage records its outcome in the "lavndr_push" preferences (init_err,
 * tok_err, fcm, reg_key, last_reg), and statusJson reads these back as diagnostic JSON. The
 * intended order is fetchToken, which initializes Firebase and requests a token, then onNewToken,
 * which stores the token and calls registerIfReady.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

object LavndrPush {
  /**
   * Default endpoint; registerIfReady uses the system property "lavndr.worker" instead when it is
   * set.
   */
  private const val WORKER = "https://push-worker.example"
  const val CHANNEL_ID = "lavndr_alerts_v1"

  // يبني Firebase برمجياً من google-services.json المضمّن. يعيد true عند النجاح.
  fun initFirebase(ctx: Context): Boolean {
    return try {
      // An existing FirebaseApp counts as success, so repeated calls from fetchToken skip reading
      // the asset again.
      if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
      val txt = ctx.assets.open("google-services.json").bufferedReader().use { it.readText() }
      val root = JSONObject(txt)
      val pi = root.getJSONObject("project_info")
      // Only the first client entry and its first api_key are read; a missing key throws
      // JSONException, which is caught below and returns false.
      val client = root.getJSONArray("client").getJSONObject(0)
      val appId = client.getJSONObject("client_info").getString("mobilesdk_app_id")
      val apiKey = client.getJSONArray("api_key").getJSONObject(0).getString("current_key")
      val opts = FirebaseOptions.Builder()
        .setApplicationId(appId)
        .setApiKey(apiKey)
        .setProjectId(pi.getString("project_id"))
        .setGcmSenderId(pi.getString("project_number"))
        .build()
      FirebaseApp.initializeApp(ctx, opts)
      prefs(ctx).edit().remove("init_err").apply()
      true
    } catch (e: Exception) {
      // احفظ نوع الخطأ لتشخيصه
      Log.w(TAG, "Firebase غير مفعّل: ${e.message}")
      // The nested try stops a preferences failure from escaping; the stored message is cut to 200
      // characters.
      try { prefs(ctx).edit().putString("init_err", "${e.javaClass.simpleName}: ${e.message}".take(200)).apply() } catch (_: Exception) {}
      false
    }
  }

  fun createChannel(ctx: Context) {
    // Notification channels exist only from API 26, so older versions return without doing
    // anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    // صوت مخصّص من res/raw
    val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.lavndr_alert}")
    // Android keeps the sound and vibration of a channel once it is created, so changing them
    // needs a new CHANNEL_ID.
    val ch = NotificationChannel(CHANNEL_ID, "تنبيهات LAVNDR120", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "المؤشر والاشتراكات والطلبات"
      val aa = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      setSound(sound, aa)
      enableVibration(true)
      // The values alternate wait and vibrate in milliseconds: no delay, then buzzes of 220, 220
      // and 420 ms separated by 120 ms pauses.
      vibrationPattern = longArrayOf(0, 220, 120, 220, 120, 420)
      enableLights(true)
      // The literal is above Int.MAX_VALUE, so it is a Long and needs toInt.
      lightColor = 0xFFC9A84C.toInt()
    }
    nm.createNotificationChannel(ch)
  }

  // حالة التسجيل للتشخيص
  @Throws(JSONException::class)
  fun statusJson(ctx: Context): String {
    val p = prefs(ctx)
    val s = ctx.getSharedPreferences("lavndr_session", Context.MODE_PRIVATE)
    val nm = NotificationManagerCompat.from(ctx)
    return JSONObject()
      .put("firebaseInit", FirebaseApp.getApps(ctx).isNotEmpty())
      .put("initError", p.getString("init_err", "") ?: "")
      .put("fcmToken", (p.getString("fcm", "") ?: "").let { if (it.isEmpty()) "" else it.take(10) + "…" })
      .put("tokenError", p.getString("tok_err", "") ?: "")
      .put("hasSessionToken", (s.getString("token", "") ?: "").isNotEmpty())
      .put("lastRegister", p.getString("last_reg", "—") ?: "—")
      .put("notificationsAllowed", nm.areNotificationsEnabled())
      .toString()
  }

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // اجلب توكن FCM (يعمل فقط إذا نجحت تهيئة Firebase)
  fun fetchToken(ctx: Context) {
    if (!initFirebase(ctx)) return
    try {
      // The listener runs asynchronously, so fetchToken returns before the token is stored.
      FirebaseMessaging.getInstance().token
        .addOnCompleteListener { t ->
          if (t.isSuccessful && !t.result.isNullOrEmpty()) {
            prefs(ctx).edit().remove("tok_err").apply()
            onNewToken(ctx, t.result)
          } else {
            // سجّل سبب فشل جلب التوكن
            prefs(ctx).edit()
              .putString("tok_err", "${t.exception?.javaClass?.simpleName}: ${t.exception?.message}".take(200))
              .apply()
          }
        }
    } catch (e: Exception) { Log.w(TAG, "token: ${e.message}") }
  }

  fun onNewToken(ctx: Context, token: String) {
    prefs(ctx).edit().putString("fcm", token).apply()
    registerIfReady(ctx)
  }

  // يربط توكن الجهاز (الجلسة) مع FCM في الـ Worker
  fun registerIfReady(ctx: Context, sessionToken: String? = null) {
    val sp = ctx.getSharedPreferences("lavndr_session", Context.MODE_PRIVATE)
    // An explicit sessionToken takes precedence over the stored one.
    val tk = sessionToken ?: (sp.getString("token", "") ?: "")
    val fcm = prefs(ctx).getString("fcm", "") ?: ""
    if (tk.isEmpty() || fcm.isEmpty()) return
    // تجنّب إعادة التسجيل إذا لم تتغير البيانات
    val key = tk.takeLast(24) + "|" + fcm.takeLast(24)
    if (prefs(ctx).getString("reg_key", "") == key) return
    // The request runs on a background thread; its result is visible only through preferences.
    thread {
      try {
        val c = (URL(System.getProperty("lavndr.worker", WORKER)).openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"; doOutput = true
          connectTimeout = 15000; readTimeout = 20000
          // The body is JSON but is sent as text/plain.
          setRequestProperty("Content-Type", "text/plain;charset=utf-8")
        }
        val body = JSONObject().put("action", "register_device")
          .put("token", tk).put("fcmToken", fcm).toString()
        c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // errorStream can be null, in which case resp becomes "".
        val resp = (if (code in 200..299) c.inputStream else c.errorStream)
          ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // Success is judged only by "registered" appearing anywhere in the response, whatever the
        // status code.
        if (resp.contains("registered")) {
          prefs(ctx).edit().putString("reg_key", key).putString("last_reg", "ok").apply()
        } else {
          Log.w(TAG, "register: ${resp.take(120)}")
          prefs(ctx).edit().putString("last_reg", "HTTP $code $resp".take(200)).apply()
        }
      } catch (e: Exception) { Log.w(TAG, "register فشل: ${e.message}")
        prefs(ctx).edit().putString("last_reg", "exc ${e.message}".take(200)).apply() }
    }
  }

  private const val TAG = "LavndrPush"
  private const val PREFS = "lavndr_push"
}
