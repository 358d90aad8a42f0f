/*
 * Runs the app's push start-up once under Robolectric and prints the resulting state.
 */
package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Launcher, not a test (surefire's default patterns skip it): boots LavndrApp, hands registerIfReady
// the -Dsession token as the app's sign-in would, waits for lastRegister and prints statusJson.
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    // Lets the start-up token request finish before registering.
    idle()
    // Without -Dsession, null is passed.
    LavndrPush.registerIfReady(app, System.getProperty("session"))
    lastReg(app) { it != null }
    println(LavndrPush.statusJson(app))
  }
}
