/*
 * Robolectric tests of LavndrPush, with tokens from the FirebaseMessaging stub and registrations
 * sent to an in-process PushWorker; results are read from statusJson and the lavndr_push
 * preferences. Each test starts after the app's own start-up has made the channel and asked for a
 * token, idle() lets that request finish, and every FirebaseApp is deleted afterwards.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs what is queued on the main looper, where the token Task's completion listener lands, so its
 * outcome is kept before status is read.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Polls last_reg, which registerIfReady writes on its own thread, until `done` holds (10 s at most).
fun lastReg(ctx: Context, done: (String?) -> Boolean): String? {
  val p = ctx.getSharedPreferences("lavndr_push", Context.MODE_PRIVATE)
  // Once the tries run out, the last value is returned anyway, so the caller's assertion fails
  // instead of waiting forever.
  repeat(100) { p.getString("last_reg", null).let { if (done(it)) return it }; Thread.sleep(100) }
  return p.getString("last_reg", null)
}

@RunWith(RobolectricTestRunner::class)
class LavndrPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("lavndr_push", Context.MODE_PRIVATE)
  private fun status() = JSONObject(LavndrPush.statusJson(app))
  private fun worker(path: String = "") =
    PushWorker.start(0).also { System.setProperty("lavndr.worker", "http://127.0.0.1:${it.address.port}$path") }

  @After fun dropFirebase() = FirebaseApp.getApps(app).forEach { it.delete() }

  @Test fun startMakesChannelAndKeepsToken() {
    val ch = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(LavndrPush.CHANNEL_ID)
    assertEquals("android.resource://com.example/${R.raw.lavndr_alert}", ch.sound.toString())
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.importance)
    // Android reads this as alternating off and on spans: no delay, then pulses of 220, 220 and
    // 420 ms with 120 ms gaps.
    assertArrayEquals(longArrayOf(0, 220, 120, 220, 120, 420), ch.vibrationPattern)
    idle()
    assertTrue(status().getBoolean("firebaseInit"))
    // Only the first 10 characters of the kept token are shown, followed by an ellipsis.
    assertEquals(prefs.getString("fcm", "")!!.take(10) + "…", status().getString("fcmToken"))
  }

  @Test fun initAndTokenFailuresAreKept() {
    dropFirebase()
    // Its assets come from the system resources, which lack the app's own files, so initFirebase
    // cannot read what it needs.
    val bare = object : ContextWrapper(app) { override fun getAssets() = Resources.getSystem().assets }
    assertFalse(LavndrPush.initFirebase(bare))
    assertTrue(status().getString("initError").startsWith("FileNotFoundException"))
    FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").build())
    LavndrPush.fetchToken(app) // no sender id: the token fails
    idle()
    assertTrue(status().getString("tokenError").startsWith("IllegalStateException"))
  }

  @Test fun registerIfReadyRecordsFailuresThenRegistersOnce() {
    idle()
    val w = worker("/busy")
    // This more specific context takes over from the worker's "/" handler and answers 503 with the
    // 4-byte body busy.
    w.createContext("/busy") { it.sendResponseHeaders(503, 4); it.responseBody.use { o -> o.write("busy".toByteArray()) } }
    LavndrPush.registerIfReady(app, "s-1")
    assertEquals("HTTP 503 busy", lastReg(app) { it != null })
    w.stop(0) // nothing listening now
    LavndrPush.registerIfReady(app, "s-1")
    // A refused connection is kept as a message starting with exc.
    assertTrue(lastReg(app) { it != "HTTP 503 busy" }!!.startsWith("exc "))
    assertNull(prefs.getString("reg_key", null))
    val up = worker()
    LavndrPush.registerIfReady(app, "s-1")
    assertEquals("ok", lastReg(app) { it == "ok" })
    assertEquals(prefs.getString("fcm", null), PushWorker.regs["s-1"])
    up.stop(0) // the same pair again must send nothing, so nothing can fail
    LavndrPush.registerIfReady(app, "s-1")
    // A skipped call writes nothing to wait for, so the test just pauses; last_reg still being ok
    // shows no request failed.
    Thread.sleep(300)
    assertEquals("ok", prefs.getString("last_reg", null))
  }

  @Test fun onNewTokenRegistersKeptSession() {
    val w = worker()
    app.getSharedPreferences("lavndr_session", Context.MODE_PRIVATE).edit().putString("token", "s-2").commit()
    LavndrPush.onNewToken(app, "fcm-2")
    lastReg(app) { it != null }
    w.stop(0)
    assertEquals("fcm-2", PushWorker.regs["s-2"])
    assertTrue(status().getBoolean("hasSessionToken"))
    assertEquals("ok", status().getString("lastRegister"))
  }
}
