package com.selsarel.shooter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selsarel.shooter.Loot
import com.selsarel.shooter.Maps
import com.selsarel.shooter.Save
import com.selsarel.shooter.Sfx
import com.selsarel.shooter.game.Game
import com.selsarel.shooter.game.GameView

/** Start a run of level [lv] on map [mapId], routing on to the play screen. */
private fun startPlay(go: (Scr) -> Unit, mapId: Int, lv: Int) {
    go(Scr.Play(mapId, lv))
}

@Composable
private fun PlayScreen(s: Scr.Play, sfx: Sfx, go: (Scr) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on s, so a new map or level builds a fresh Game, while recomposition keeps the running
    // one.
    val game = remember(s) { Game(Maps.all[s.map], s.level, Save.stats(), sfx) }
    val view = remember(s) {
        GameView(ctx, game, { go(Scr.Levels(s.map)) }, {
            val won = game.cleared
            val best = Save.finish(s.map, s.level, game.score, won)
            // Loot is rolled and saved only on a win; a loss passes null to the result screen.
            val drop = if (won) Loot.roll(Save.newId(), s.map, s.level).also { Save.addItem(it) } else null
            go(Scr.Result(s.map, s.level, won, game.score, best, drop))
        })
    }
    // Back pauses the game instead of leaving the screen.
    BackHandler { game.paused = true }
    val lc = LocalLifecycleOwner.current
    DisposableEffect(lc) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) game.paused = true }
        lc.lifecycle.addObserver(obs)
        // Removing the observer keeps it from outliving this screen or a replaced lifecycle owner.
        onDispose { lc.lifecycle.removeObserver(obs) }
    }
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
}
