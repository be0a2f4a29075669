package ru.calnerio.local.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.RecordingService

/**
 * The app's root as MainActivity shows it: the lock screen while locked, onboarding while no
 * working folder is open, otherwise the main screen; the overlays that no screen shows itself
 * sit on top of all three.
 */
@Composable
fun CalneRioApp(vm: MemoViewModel, authenticate: () -> Unit) {
    val vault by vm.vault.collectAsState()
    val progress by vm.progress.collectAsState()
    val recording by RecordingService.state.collectAsState()
    // The system picker hands back a tree URI; selectFolder takes the persistable grant itself.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(vm::selectFolder) }
    CalneRioTheme {
        Surface(Modifier.fillMaxSize()) {
            when {
                vm.appLocked -> LockScreen(vm, authenticate)
                !vault.opened -> OnboardingScreen(vm) { picker.launch(null) }
                else -> {
                    BackHandler(vm.canGoBack) { vm.back() }
                    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                        if (recording.active || recording.saving) RecordingBar(vm, recording)
                        MainScreen(vm)
                    }
                }
            }
            AppOverlays(vm, progress)
        }
    }
}
