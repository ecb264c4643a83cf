package com.selsarel.shooter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.selsarel.shooter.ui.App
import com.selsarel.shooter.ui.ShooterTheme

// The one activity: opens the save, holds one Sfx for its life and shows the Compose screens.
class MainActivity : ComponentActivity() {
    private lateinit var sfx: Sfx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Save.init(this)
        sfx = Sfx(this)
        setContent { ShooterTheme { App(sfx) } }
    }

    override fun onDestroy() {
        sfx.release()
        super.onDestroy()
    }
}
