/*
 * Three appearance choices: follow the system, or force light or dark.
 */
package com.weldavio.scan.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
