/*
 * Initializes Realm at process start, before any activity opens instances.
 */
package com.dorlerix.hiddeneye

import android.app.Application

import io.realm.Realm

class HiddenApp : Application(){
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
    }
}
