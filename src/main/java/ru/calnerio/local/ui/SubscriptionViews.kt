package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as top-level values so every use shares one lambda instance instead of creating a new one
 * each recomposition.
 */
internal val subscriptionTitleLambda: @Composable () -> Unit = { Text("Абонемент CalneRio") }
/**
 * The RowScope receiver lets these fill Material3 button content slots.
 */
internal val closeButtonLambda: @Composable RowScope.() -> Unit = { Text("Закрыть") }
internal val loginForSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Войти для абонемента") }
internal val manageSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Управление абонементом") }
internal val refreshSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Обновить абонемент") }
internal val removePhoneConfirmationButtonLambda: @Composable RowScope.() -> Unit = { Text("Убрать подтверждение с телефона") }
