package com.selsarel.shooter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selsarel.shooter.Grade
import com.selsarel.shooter.Save
import com.selsarel.shooter.Sfx

private val Orange = Color(0xFFFF9800)
private val Bg = Color(0xFF0E1424)
private val Card = Color(0xFF1A2440)

@Composable
fun ShooterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Orange, onPrimary = Color.Black, background = Bg, surface = Card),
        content = content
    )
}

fun gradeColor(g: Grade) = Color(g.color)

// App root: holds the current screen and shows the matching composable.
@Composable
fun App(sfx: Sfx) {
    // Held with remember, not rememberSaveable, so the screen returns to Home after a
    // configuration change recreates the activity.
    var scr by remember { mutableStateOf<Scr>(Scr.Home) }
    val go: (Scr) -> Unit = { scr = it }
    Save.version
    Surface(Modifier.fillMaxSize(), color = Bg) {
        // The delegated var is copied into s so the is-branches can smart-cast it and read map.
        when (val s = scr) {
            // Home and Play register no BackHandler here, so back falls through to whatever
            // handles it next.
            Scr.Home -> HomeScreen(go)
            is Scr.Levels -> { BackHandler { go(Scr.Home) }; LevelScreen(s.map, go) }
            is Scr.Result -> { BackHandler { go(Scr.Levels(s.map)) }; ResultScreen(s, sfx, go) }
            Scr.Gear -> { BackHandler { go(Scr.Home) }; GearScreen(go) }
            is Scr.Play -> PlayScreen(s, sfx, go)
        }
    }
}
