/*
 * Keeps the login form as Compose-observable fields and signs in either against the local user
 * store or through the remote repository, saving a Session on success. The init block prefills the
 * username from the last saved one. login() validates input, raises loading, runs the check in
 * viewModelScope and lowers loading when it ends.
 */
package com.galvalia.kaidan.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.data.users.UserStore
import com.galvalia.kaidan.util.tr

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 登录页 ViewModel，表单状态收拢一处。
 */
class LoginViewModel(private val container: AppContainer) : ViewModel() {

    var username by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        // 用户名为空时回填上一次登录的用户名。
        viewModelScope.launch {
            // first() suspends for one emission; the emptiness check keeps a name the user typed
            // meanwhile from being overwritten.
            val last = container.session.lastUsername.first()
            if (username.isEmpty()) username = last
        }
    }

    /**
     * Editing either field clears any shown error.
     */
    fun onUsernameChange(v: String) { username = v; error = null }
    fun onPasswordChange(v: String) { password = v; error = null }

    /** 清空表单：用户名、密码和错误提示。 */
    fun clear() { username = ""; password = ""; error = null }

    /** 登录并持久会话。 */
    fun login() {
        // While a check is in flight, further calls are dropped.
        if (loading) return
        // Only the username is trimmed; the password is checked exactly as typed.
        val user = username.trim()
        if (user.isEmpty() || password.isEmpty()) {
            error = tr("请输入用户名和密码", "Please enter user ID and password"); return
        }
        if (container.localAuth) {
            // 本地账户模式：用本地用户库校验，失败时清空密码。
            if (password.isEmpty()) {
                error = tr("请输入用户名和密码", "Please enter user ID and password"); return
            }
            loading = true; error = null
            viewModelScope.launch {
                // The check runs on Dispatchers.Default, off the main thread, and its result picks
                // the branch.
                when (val r = withContext(Dispatchers.Default) { container.users.check(user, password) }) {
                    is UserStore.LoginCheck.Ok -> container.session.save(
                        // 本地会话没有服务端 token，用随机的 "local-" 标识。
                        Session(
                            "local-" + UUID.randomUUID(),
                            r.user.id,
                            r.user.name.ifBlank { r.user.id },
                        ),
                    )
                    is UserStore.LoginCheck.Locked -> error = tr(
                        "错误次数太多，请 ${r.seconds} 秒后再试",
                        "Too many wrong tries. Try again in ${r.seconds} s.",
                    )
                    else -> {
                        // Any other result counts as a wrong credential and empties the password
                        // field.
                        error = tr("用户名或密码不正确", "Wrong user ID or password"); password = ""
                    }
                }
                // Reached after every branch, so loading never stays set.
                loading = false
            }
            return
        }
        loading = true; error = null
        viewModelScope.launch {
            container.repository.login(user, password)
                .onSuccess { r ->
                    val exp = if (r.expiresIn > 0) System.currentTimeMillis() + r.expiresIn * 1000 else 0L
                    // expiresIn is in seconds and becomes an absolute millisecond time, e.g. 3600
                    // gives now + 3,600,000; zero or negative stores 0.
                    container.session.save(
                        Session(r.token, r.username.ifBlank { user }, r.displayName, r.refreshToken, exp)
                    )
                }
                .onFailure {
                    // The failure's own message is shown, with a generic one when it is null.
                    error = it.message ?: tr("登录失败", "Login failed")
                }
            loading = false
        }
    }
}
