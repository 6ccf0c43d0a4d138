package com.selrezo.packersmovers.ui.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The home screen that a sign-in opens.
 */
class HomeActivity : AppCompatActivity()
