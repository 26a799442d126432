package com.mivarex.forum

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's screens; refreshLastActivity is set when a login started from the screen.
 */
open class BaseActivity : AppCompatActivity() {
    var refreshLastActivity = false
}
