package com.melnevio

import androidx.compose.ui.window.application

/** Starts the program: the application body is [SvdApplication]. */
fun main() = application { with(SvdApplication) { invoke() } }
