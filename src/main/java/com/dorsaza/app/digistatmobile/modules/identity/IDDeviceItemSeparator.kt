package com.dorsaza.app.digistatmobile.modules.identity

import app.ui.dispatch.DeviceInfo

/**
 * A heading row among a patient's devices, showing [hint] instead of a device.
 */
class IDDeviceItemSeparator(val hint: String) : DeviceInfo()
