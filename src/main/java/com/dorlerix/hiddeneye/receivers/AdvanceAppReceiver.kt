package com.dorlerix.hiddeneye.receivers

import android.app.admin.DeviceAdminReceiver

class AdvanceAppReceiver : DeviceAdminReceiver()
