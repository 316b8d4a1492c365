package com.lorladex.app

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Dark text on light surfaces and white text on the strong colours keep every label readable. The
 * screen shows Transmit in error red, Receive in tertiary green and Standby in the grey surface
 * variant, and a selected chip in amber, so that none of these can be taken for another.
 */
val LorlaDexColorScheme = lightColorScheme(
    primary = Color(0xFF0B4F8A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD4E4F7),
    onPrimaryContainer = Color(0xFF062B4F),
    secondary = Color(0xFF4A5C6E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFD54F),
    onSecondaryContainer = Color(0xFF221B00),
    tertiary = Color(0xFF1B7A36),
    onTertiary = Color.White,
    error = Color(0xFFC62828),
    onError = Color.White,
    background = Color(0xFFF4F6F9),
    onBackground = Color(0xFF111418),
    surface = Color(0xFFF4F6F9),
    onSurface = Color(0xFF111418),
    surfaceVariant = Color(0xFFDDE3EA),
    onSurfaceVariant = Color(0xFF3A434D),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    outline = Color(0xFF6B7580),
)
