/*
 * Sends the registration form to licenseManager.register and turns the outcome into a (success,
 * message) pair for the UI.
 */
package com.galvalia.kaidan.ui.license

import androidx.compose.runtime.MutableState

import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.util.tr

/** 提交登记；成功则退出编辑模式并记住邮箱。 */
internal suspend fun submitRegistration(
    licenseManager: LicenseManager,
    name: MutableState<String>, company: MutableState<String>,
    email: MutableState<String>, phone: MutableState<String>,
    result: MutableState<Pair<Boolean, String>?>,
    editReg: MutableState<Boolean>,
    pidEmail: MutableState<String>, recoverEmail: MutableState<String>
) {
    // A null return means success; any other value is the error text shown as is.
    val err = licenseManager.register(name.value, company.value, email.value, phone.value)
    result.value = if (err == null) true to tr("已提交登记，请等待确认。", "Registration sent. Please wait for approval.")
    else false to err
    // On success, leave edit mode and copy the submitted email into pidEmail and recoverEmail.
    if (err == null) {
        editReg.value = false
        pidEmail.value = email.value
        recoverEmail.value = email.value
    }
}
