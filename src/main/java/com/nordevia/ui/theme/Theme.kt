/*
 * Wraps composable content in the default Material 3 theme, with no overrides.
 */
package com.nordevia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun NordeviaTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
