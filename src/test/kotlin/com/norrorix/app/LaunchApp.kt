package com.norrorix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start command, not part of the suite (its name matches none of surefire's default includes):
 *
 *   mvn -B -q test -Dtest=LaunchApp [-Dlaunch.ruta=lobby] [-Dlaunch.out=target/launch.png]
 *
 * Starts MainActivity under Robolectric as Android would (manifest, theme, splash screen,
 * NorrorixApplication) against the stand-in server, lets it settle, prints the route it reached
 * and writes a PNG of its window. launch.ruta goes in as the extra destino_al_abrir.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp : PruebaConServidor() {
    @Test
    fun launch() {
        System.getProperty("launch.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val out = File(System.getProperty("launch.out", "target/launch.png")).absoluteFile
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("launch.ruta")?.let { intent.putExtra(MainActivity.EXTRA_DESTINO_AL_ABRIR, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Let the start resolve against the server and Compose draw its frames.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val ruta = ShadowLog.getLogsForTag("NorrorixApp").lastOrNull()?.msg ?: "Ruta: (pantalla de arranque)"
        println("LaunchApp: $ruta")
        println("LaunchApp: screenshot of MainActivity written to $out")
    }
}
