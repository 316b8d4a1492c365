package com.lorladex.app

import androidx.compose.material3.lightColorScheme

val LorlaDexColorScheme = lightColorScheme()
