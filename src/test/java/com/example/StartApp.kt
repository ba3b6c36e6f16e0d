package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/** The start command: MainActivity under Robolectric against the stand-in, printing the texts of its first screen. */
class StartApp : AppTest() {
    @Test
    fun start() {
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }
}
