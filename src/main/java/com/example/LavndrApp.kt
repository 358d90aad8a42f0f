/*
 * Each app start creates the push channel, then requests the FCM token.
 */
package com.example

import android.app.Application

class LavndrApp : Application() {
  override fun onCreate() {
    super.onCreate()
    LavndrPush.createChannel(this)
    LavndrPush.fetchToken(this)
  }
}
