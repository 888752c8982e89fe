/*
 * Checks the activity frame: back navigation through the fragment stack, back presses passed to
 * delegates while back is silenced, and how the language code is chosen from the cache or the
 * device locale.
 */
package com.norvario.core

import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.manifest.runners.FeatureFragment
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class FrameTest : AppTest() {
    @Test
    fun backPopsScreensThenFinishes() {
        val act = start()
        // getValue throws if the stub manifest has no "news" feature.
        ManifestActionRunner.getInstance(act).runFeature(act.manifest, act.manifest.features.getValue("news"))
        assertTrue(top(act) is FeatureFragment)
        // The first back pops the feature and leaves the activity running.
        act.onBackPressed()
        assertTrue(top(act) is ManifestFragment)
        assertFalse(act.isFinishing)
        // With only the home screen left, back finishes the activity.
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun silencedBackGoesToTheDelegates() {
        val act = start()
        var calls = 0
        // The lambda becomes an ExtraLifecycleDelegate because that type is a fun interface.
        act.extraLifecycleDelegates.add { calls++ }
        act.silenceBack = true
        act.onBackPressed()
        assertEquals(1, calls)
        assertFalse(act.isFinishing)
    }

    @Test
    fun languageCodeFromCacheOrListedDeviceLanguage() {
        val device = Locale.getDefault()
        try {
            val act = start()
            // The stub manifest lists "en" and "es", which the locale checks below rely on.
            assertEquals(listOf("en", "es"), act.manifest.languages)
            Locale.setDefault(Locale("es"))
            assertEquals("es", act.languageCode)
            Locale.setDefault(Locale("fr"))
            // "fr" is not listed, and the code falls back to "en".
            assertEquals("en", act.languageCode)
            act.transactionCoordinator.cache("Language", "currentLanguageCode", "fr")
            // A cached language code wins even though "fr" is not in the manifest's list.
            assertEquals("fr", act.languageCode)
        } finally {
            // Locale.setDefault is JVM-wide, so the device locale is restored even when an
            // assertion fails.
            Locale.setDefault(device)
        }
    }
}
