/*
 * Used as a no-argument callback, it records the chosen package in shared state and then opens the
 * payment dialog by setting its flag.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.model.PlanPackage

class SelectPlan(
    private val pkg: PlanPackage,
    private val selectedPlanState: MutableState<PlanPackage?>,
    private val showPaymentDialogState: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        selectedPlanState.value = pkg
        showPaymentDialogState.value = true
    }
}
