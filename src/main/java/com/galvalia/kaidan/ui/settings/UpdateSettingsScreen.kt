package com.galvalia.kaidan.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.launch

@Composable
fun UpdateSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val v = container.updater.currentName
    SettingsScaffold(tr("在线升级", "App Update"), onBack) {
        SettingsCard {
            Text(tr("当前版本 v$v", "Current version v$v"), fontWeight = FontWeight.SemiBold)
            Button(enabled = !checking.value, onClick = {
                checking.value = true
                scope.launch { checkUpdateResult(container.updater, result); checking.value = false }
            }) { Text(if (checking.value) tr("检查中…", "Checking…") else tr("检查更新", "Check for updates")) }
            ResultText(result.value)
        }
    }
}
