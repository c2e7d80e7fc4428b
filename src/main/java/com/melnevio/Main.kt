package com.melnevio

import androidx.compose.ui.window.application

/** Starts the program: the application body is [MainApplicationLambda]. */
fun main() = application { with(MainApplicationLambda) { invoke() } }
