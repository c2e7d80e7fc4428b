package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Holds one composable lambda that calls main() in ApplicationScope.
 */
internal object ComposableSingletonsMain {
  internal val lambda_1: @Composable ApplicationScope.() -> Unit = {
    main()
  }
}
