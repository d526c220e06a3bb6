/*
 * Robolectric tests of the bridge's playback, the community pages and the biometric prompt.
 * Playback first registers PlaybackService's binder for the session intent, so MainActivity's
 * MediaController can connect. Each played file is then read back from the service's single
 * session. The community test goes through FirstComPageActivity and SecondComPageActivity twice.
 * It checks that each page builds its WebView with its own activity as context, and that closing
 * finishes only the page in front.
 */
package com.norbefen.pro

import android.content.ComponentName
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackAndCommunityTest {
    @Test
    fun thePagePlaysEachFileInTurnThroughThePlaybackService() {
        // Android binds the controller to the service; Robolectric is told which binder answers.
        val app = RuntimeEnvironment.getApplication()
        // Creates the service in this process so that its onBind result can be handed to
        // Robolectric.
        val service = Robolectric.setupService(PlaybackService::class.java)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        // Maps MediaSessionService's bind intent for PlaybackService to that binder; without this,
        // the controller's bind finds no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, PlaybackService::class.java), service.onBind(bind))

        val activity = startMain()
        val bridge = WebAppInterface(activity)
        val topBar = activity.findViewById<TextView>(R.id.topBar)!!
        for ((file, title) in listOf("file:///music/one.mp3" to "One", "file:///music/two.mp3" to "Two")) {
            bridge.playthis(file, title, "Now: $title")
            // The controller connects and sends the item asynchronously, so the test waits until
            // the session's player carries the new title.
            waitFor { service.sessions.singleOrNull()?.player?.currentMediaItem?.mediaMetadata?.title == title }
            val player = service.sessions.single().player
            assertEquals(file, player.currentMediaItem!!.localConfiguration!!.uri.toString())
            // playWhenReady is checked because isPlaying can lag behind play; the next assert only
            // requires Config.isPlaying to match the player.
            assertTrue(player.playWhenReady)
            assertEquals("Now: $title", topBar.text)
            assertEquals(false to player.isPlaying, Config.isOnair to Config.isPlaying)
        }

        bridge.setLiveTitle("Channel 7", "Ann")
        assertEquals("Channel 7 - Ann", topBar.text)
    }

    @Test
    fun theCommunityPagesOpenOnScreenAgainAndAgain() {
        val main = startMain()
        // The second round shows that pages built after the first ones were destroyed still get
        // their own activity as context.
        repeat(2) {
            WebAppInterface(main).goToGtouchApplication()
            val intent = shadowOf(main).nextStartedActivity
            val firstPage = Robolectric.buildActivity(FirstComPageActivity::class.java, intent).setup()
            val first = firstPage.get()
            // The WebView is the first child of the content view; it has no layout id.
            val webView = first.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            assertSame(first.window.decorView, webView.rootView)
            assertSame("made for this activity, not a destroyed one", first, webView.context)
            assertEquals(Config.NavURL.base, shadowOf(webView).lastLoadedUrl)

            // Links on the site stay; others open the browser.
            assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://media-app.example/com/2"))
            // A link off the site is overridden and opened with an ACTION_VIEW intent, checked on
            // the next line.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"))
            assertEquals(Intent.ACTION_VIEW, shadowOf(first).nextStartedActivity.action)

            first.openSecondComPageActivity()
            val secondPage = Robolectric.buildActivity(SecondComPageActivity::class.java, shadowOf(first).nextStartedActivity).setup()
            val second = secondPage.get()
            val secondView = second.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            assertSame(second, secondView.context)
            assertEquals(Config.NavURL.base, shadowOf(secondView).lastLoadedUrl)
            second.openFirstPageActivity()
            assertEquals(FirstPageActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)

            // Each page's close goes to the page in front.
            WebAppInterface(second).closeView()
            // Closing the second page finishes it alone.
            assertTrue(second.isFinishing && !first.isFinishing)
            secondPage.pause().stop().destroy()
            firstPage.pause().resume()
            WebAppInterface(first).closeView()
            assertTrue(first.isFinishing)
            firstPage.pause().stop().destroy()
        }
    }

    @Test
    fun theBiometricPromptShowsItsOutcome() {
        startMain()
        // Waits until the app has put up its biometric prompt.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // What a device with no biometric hardware answers.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "No biometric hardware")
        // The toast puts Authentication error: before the system's message.
        waitFor { ShadowToast.getTextOfLatestToast() == "Authentication error: No biometric hardware" }
    }
}
