package com.example

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTest : AppTest() {
    @Test
    fun signUpStaysSignedInAcrossRestartAndSignsOut() {
        signUp()
        compose.activityRule.scenario.recreate()
        waitFor("Choose Your Plan")
        compose.onNodeWithContentDescription("Sign Out").performClick()
        waitFor("Create an account")
        field("Email").performTextInput("user@mail.example")
        field("Password").performTextInput("wrong-password")
        node("Sign In").performClick()
        waitFor("Incorrect email or password")
        assertTrue(shows("Create an account"))
    }
}
