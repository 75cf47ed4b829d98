package com.weldavio.scan.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand palette — ink navy foundation with a teal "scan beam" accent. */
object Brand {
    val Ink = Color(0xFF14213D)
    val InkSoft = Color(0xFF2B3A5C)
    val Paper = Color(0xFFF4F6F3)
    val Beam = Color(0xFF14B8A6)          // scan beam accent
    val BeamBright = Color(0xFF5EEAD4)
    /**
     * Night shades back the dark scheme's background and container surfaces.
     */
    val NightInk = Color(0xFF0E1424)
    val NightPanel = Color(0xFF172036)
}
