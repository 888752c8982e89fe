package com.norvario.core.features.weather

/** The app's appearance modes, stored under "Weather"/"Appearance". */
enum class AppearanceUnits { LIGHT, DARK, AUTO, SYSTEM }
