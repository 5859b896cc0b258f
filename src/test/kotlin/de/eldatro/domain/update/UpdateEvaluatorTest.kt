/*
 * Checks when UpdateEvaluator treats a parsed release manifest as newer than the running build,
 * comparing version codes first and commits on a tie.
 */
package de.eldatro.domain.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateEvaluatorTest {
    private val manifest = UpdateEvaluator.parseManifest(
        """{"version_name":"1.2","version_code":12,"download_url":"u","sha256":"s","git_commit":"abc","extra":1}"""
    )

    @Test
    fun `a higher version code is newer`() {
        assertTrue(UpdateEvaluator.isUpdateNewer(11, "abc", manifest))
        assertFalse(UpdateEvaluator.isUpdateNewer(13, "abc", manifest))
    }

    @Test
    fun `an equal version code is newer only on dev with another commit`() {
        assertFalse(UpdateEvaluator.isUpdateNewer(12, "abc", manifest))
        assertTrue(UpdateEvaluator.isUpdateNewer(12, "def", manifest))
        assertFalse(UpdateEvaluator.isUpdateNewer(12, "def", manifest.copy(channel = "stable")))
    }
}
