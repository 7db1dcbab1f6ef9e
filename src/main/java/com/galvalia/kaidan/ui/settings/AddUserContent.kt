/*
 * Renders a form for creating a login inside a caller's column, reading and writing state held in
 * MutableState holders that the caller owns, so the values survive recomposition. Each text edit
 * clears the last result message in addMsg, but the checkbox does not. Pressing Add passes the
 * four values to UserStore.add, where a null return means success. The form then either resets
 * itself or stores an error text for ResultText to show.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization

import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.util.tr

import java.util.Locale

@Suppress("FunctionName")
private class AddUserContent(
    private val us: UserStore,
    private val nid: MutableState<String>,
    private val addMsg: MutableState<Pair<Boolean, String>?>,
    private val nname: MutableState<String>,
    private val npass: MutableState<String>,
    private val nadmin: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so the caller invokes the instance inside
     * a Column and the fields stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(tr("添加登录 ID", "Add a login ID"), fontWeight = FontWeight.SemiBold)
        // Login IDs are stored upper-case without surrounding blanks
        OutlinedTextField(nid.value, { nid.value = it.uppercase(Locale.ROOT).trim(); addMsg.value = null }, Modifier.fillMaxWidth(), label = { Text(tr("登录 ID", "Login ID")) }, singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
        OutlinedTextField(nname.value, { nname.value = it; addMsg.value = null }, Modifier.fillMaxWidth(), label = { Text(tr("名称", "Name")) }, singleLine = true)
        PasswordField(npass.value, tr("密码（至少 4 位）", "Password (min 4)"), { npass.value = it; addMsg.value = null })
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Checkbox(nadmin.value, { nadmin.value = it })
            Text(tr("管理员（可改服务器设置、管理用户）", "Administrator (server settings, manage users)"), style = MaterialTheme.typography.bodySmall)
        }
        // The button is enabled only once the login ID and the password are non-empty. The name
        // may stay blank here, and any further checks are left to UserStore.add.
        OutlinedButton(onClick = {
            val e = us.add(nid.value, nname.value, npass.value, nadmin.value)
            addMsg.value = if (e == null) {
                // The ID is captured before the fields are cleared, otherwise the success message
                // would read " added" with an empty ID.
                val id = nid.value
                nid.value = ""
                nname.value = ""
                npass.value = ""
                nadmin.value = false
                true to tr("已添加 $id", "$id added")
            } else {
                // The !! throws if userErr maps this error to null.
                false to userErr(e)!!
            }
        }, enabled = nid.value.isNotEmpty() && npass.value.isNotEmpty()) {
            Text(tr("添加", "Add"))
        }
        ResultText(addMsg.value)
    }
}
