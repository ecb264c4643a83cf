/*
 * Checks the home screen of a fresh save, from the gear button and hearts to each map's name and
 * lock card, and writes the window as a PNG. A second test reads several resources by their
 * generated ids to confirm each resolves to the expected value or name.
 */
package com.selsarel.shooter

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    // README's start command runs this: it also saves what the app shows as target/home.png.
    @Test fun startShowsHome() {
        val app = launchApp()
        compose.onNodeWithText("🛠️ 장비").assertIsDisplayed()
        compose.onNodeWithText("내 능력").assertIsDisplayed()
        // Without gear the plane has 3 hearts, as Stats.of(emptyList()) gives in GameTest.
        compose.onNodeWithText("❤️ 체력 3칸").assertIsDisplayed()
        for (m in Maps.all) compose.onNodeWithText(m.name).assertExists()
        // No level of the first map's ten has been cleared yet.
        compose.onNodeWithText("0 / 10").assertIsDisplayed()
        // The locked map names level 5 of the first map, the clear that RulesTest shows opens map
        // 1.
        compose.onNodeWithText("🔒\n하늘 레벨 5\n통과하면 열려요").assertIsDisplayed()
        // Native graphics mode makes the drawn window real pixels; the target directory must
        // already exist, or opening the stream fails.
        File("target/home.png").outputStream().use { out -> app.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    @Test fun committedIdsResolveInTheResourceTable() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        // Each assertion ties an id from R to the resource value or name it must resolve to.
        assertEquals("하늘 전투기", res.getString(R.string.app_name))
        assertEquals(0xFF0E1424.toInt(), res.getColor(R.color.ic_bg, null))
        assertEquals("ic_launcher_fg", res.getResourceEntryName(R.drawable.ic_launcher_fg))
        assertEquals("mipmap/ic_launcher", res.getResourceTypeName(R.mipmap.ic_launcher) + "/" + res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("com.selsarel.shooter:style/Theme.Shooter", res.getResourceName(R.style.Theme_Shooter))
    }
}
