/*
 * Declares an open Compose-based activity type for modules to extend, with no members of its own.
 */
package com.dorsaza.app.digistatmobile.module

import android.annotation.SuppressLint
import com.dorsaza.app.digistatmobile.compose.BaseComposeActivity

@SuppressLint("Registered")
open class DGMBaseModuleComposeActivity : BaseComposeActivity()
