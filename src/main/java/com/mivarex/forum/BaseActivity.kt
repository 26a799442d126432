package com.mivarex.forum

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's screens. They use only AppCompatActivity's own members through it.
 */
open class BaseActivity : AppCompatActivity()
