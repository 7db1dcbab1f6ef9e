/*
 * Keeps the app's settings in one private SharedPreferences file and exposes them as properties
 * that read and write it directly. Most plain properties go to storage on every get and set.
 * Print, receipt, update-source, lock and home-visibility settings instead live in Compose state,
 * loaded from storage at construction; their save methods change the state, so the UI recomposes,
 * and write the same values back. A device code is derived once by hashing a base ID with build
 * fields: the first 16 uppercase hex digits of the SHA-256, grouped as XXXX-XXXX-XXXX-XXXX. An
 * HMAC sync key is derived lazily from that code.
 */
package com.galvalia.kaidan.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.print.ReceiptDesign
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AppPrefs(context: Context) {
    /**
     * Must be declared before idBase, which reads it during construction. Every accessor shares
     * this one file, so each key below must be distinct.
     */
    private val prefs = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

    // 稳定设备标识：ANDROID_ID 为主，为空或为固定默认值时
    // 退化到随机 UUID 并持久化保存。
    private val idBase: String = run {
        // runCatching turns a failed lookup into null, which then takes the same fallback path as
        // a blank ID.
        val aid = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // A blank ID, or one equal to this particular constant, is treated as unusable. The stored
        // fallback is read first, so one base survives restarts.
        if (aid.isNullOrBlank() || aid == "9774d56d682e549c") {
            // A UUID is generated and saved only when none is stored yet. Otherwise every launch
            // would get a new base and a different deviceId.
            prefs.getString(K_DEVICE, null) ?: UUID.randomUUID().toString().also {
                // apply() writes asynchronously, so the generated value is returned and used
                // immediately, before the disk write completes.
                prefs.edit().putString(K_DEVICE, it).apply()
            }
        } else aid
    }

    // 与机型指纹一起哈希 → 16 位「设备码」（4 位一组，以 - 分隔）
    val deviceId: String = listOf(
        idBase, Build.MANUFACTURER, Build.MODEL, Build.BOARD, Build.HARDWARE, Build.DEVICE,
    ).joinToString("|")
        .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
        .joinToString("") { "%02X".format(it) }.take(16).chunked(4).joinToString("-")

    // 同步密钥：HMAC-SHA256(key=idBase, msg="demoapp-sync-v1|"+deviceId)
    val syncSecret: ByteArray by lazy {
        // deviceId is an eager property set during construction, so it already holds its value
        // when this lazy block first runs. The result changes whenever the base ID or any hashed
        // build field changes.
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(idBase.toByteArray(), "HmacSHA256"))
        }
        mac.doFinal("demoapp-sync-v1|$deviceId".toByteArray())
    }
    /**
     * Unset reads as false.
     */
    var syncKeyOk: Boolean
        get() = prefs.getBoolean(K_SYNC_KEY_OK, false)
        set(v) = prefs.edit().putBoolean(K_SYNC_KEY_OK, v).apply()

    // 更新源地址（存为可变状态，修改即时生效）
    var updateUrl by mutableStateOf(prefs.getString(K_UPDATE_URL, null) ?: "https://updates.example/")
        /**
         * Callers must go through saveUpdateUrl, so the state and the stored value stay equal.
         */
        private set

    fun saveUpdateUrl(url: String) {
        var u = url.trim()
        // Example: " host/path " becomes "host/path/". An input that is empty after trimming stays
        // empty rather than becoming "/".
        if (u.isNotEmpty() && !u.endsWith("/")) u += "/"   // 自动补结尾斜杠
        updateUrl = u
        prefs.edit().putString(K_UPDATE_URL, u).apply()
    }

    // 自动检更记录 + 间隔（小时，限 1..168）
    var lastCheckAt: Long
        get() = prefs.getLong(K_LAST_CHECK, 0L)
        set(v) = prefs.edit().putLong(K_LAST_CHECK, v).apply()
    /**
     * Only the setter clamps, so 0 is stored as 1 and 500 as 168. The getter returns the stored
     * value, or 6 when nothing is stored.
     */
    var checkHours: Int
        get() = prefs.getInt(K_CHECK_HOURS, 6)
        set(v) = prefs.edit().putInt(K_CHECK_HOURS, v.coerceIn(1, 168)).apply()

    // ---------- 授权 ----------
    // 激活令牌
    var licToken: String
        get() = prefs.getString(K_LIC_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(K_LIC_TOKEN, v).apply()

    // 最近一次领取的授权签名 + 信息行 + 领取时间
    var licSig: String
        get() = prefs.getString(K_LIC_SIG, "") ?: ""
        set(v) = prefs.edit().putString(K_LIC_SIG, v).apply()
    var licInfo: String
        get() = prefs.getString(K_LIC_INFO, "") ?: ""
        set(v) = prefs.edit().putString(K_LIC_INFO, v).apply()
    var licLastSeen: Long
        get() = prefs.getLong(K_LIC_SEEN, 0L)
        set(v) = prefs.edit().putLong(K_LIC_SEEN, v).apply()
    var licReg: String
        get() = prefs.getString(K_LIC_REG, "") ?: ""
        set(v) = prefs.edit().putString(K_LIC_REG, v).apply()
    var licFeatures: String
        get() = prefs.getString("lic_features", "") ?: ""
        set(v) = prefs.edit().putString("lic_features", v).apply()
    // 现金客户代码 / 名称
    var cashCustomerCode: String
        get() = prefs.getString("cash_customer_code", "") ?: ""
        set(v) = prefs.edit().putString("cash_customer_code", v).apply()
    var cashCustomerName: String
        get() = prefs.getString("cash_customer_name", "") ?: ""
        set(v) = prefs.edit().putString("cash_customer_name", v).apply()
    var picMode: Boolean
        get() = prefs.getBoolean("pic_mode", false)
        set(v) = prefs.edit().putBoolean("pic_mode", v).apply()
    var stockOnly: Boolean
        get() = prefs.getBoolean("stock_only", false)
        set(v) = prefs.edit().putBoolean("stock_only", v).apply()
    // 信用额度控制开关
    var creditControl: Boolean
        get() = prefs.getBoolean("credit_control", false)
        set(v) = prefs.edit().putBoolean("credit_control", v).apply()
    var itemSearch: Boolean
        get() = prefs.getBoolean("item_search", true)
        set(v) = prefs.edit().putBoolean("item_search", v).apply()
    var multiUom: Boolean
        get() = prefs.getBoolean("multi_uom", false)
        set(v) = prefs.edit().putBoolean("multi_uom", v).apply()
    // 转单：转销售订单 / 转发票
    var transferSo: Boolean
        get() = prefs.getBoolean("xfer_so", false)
        set(v) = prefs.edit().putBoolean("xfer_so", v).apply()
    var transferIv: Boolean
        get() = prefs.getBoolean("xfer_iv", false)
        set(v) = prefs.edit().putBoolean("xfer_iv", v).apply()
    var invoiceDraft: Boolean
        get() = prefs.getBoolean("iv_as_draft", false)
        set(v) = prefs.edit().putBoolean("iv_as_draft", v).apply()
    // 单号 数字在前/前缀在前：按前缀各记一份
    fun numberFirst(prefix: String): Boolean = prefs.getBoolean("docno_num_first_$prefix", false)
    /**
     * Each prefix has its own key, e.g. prefix INV uses docno_num_first_INV. A prefix never set
     * reads false.
     */
    fun setNumberFirst(prefix: String, v: Boolean) = prefs.edit().putBoolean("docno_num_first_$prefix", v).apply()

    var licSupport: String
        get() = prefs.getString("lic_support", "") ?: ""
        set(v) = prefs.edit().putString("lic_support", v).apply()
    // 上次校验时间
    var licLastCheck: Long
        get() = prefs.getLong(K_LIC_CHECK, 0L)
        set(v) = prefs.edit().putLong(K_LIC_CHECK, v).apply()

    // 打印设置
    var printMode by mutableStateOf(
        runCatching { PrintMode.valueOf(prefs.getString(K_P_MODE, null) ?: "") }.getOrDefault(PrintMode.SYSTEM)
    )
        /**
         * A missing or unknown stored name makes valueOf throw, and runCatching turns that into
         * SYSTEM.
         */
        private set
    /**
     * The stored number is read as it is. Only savePrint forces it to 58 or 80.
     */
    var paperMm by mutableStateOf(prefs.getInt(K_P_PAPER, 58))      // 仅 58 / 80 两种
        private set
    var btAddress by mutableStateOf(prefs.getString(K_P_BT_ADDR, "") ?: "")
        private set
    var btName by mutableStateOf(prefs.getString(K_P_BT_NAME, "") ?: "")
        private set
    var companyName by mutableStateOf(prefs.getString(K_P_COMPANY, "") ?: "")
        private set
    var headerLines by mutableStateOf(prefs.getString(K_P_HEADER, "") ?: "")
        private set
    /**
     * The default applies only when the key is absent. A saved empty footer reads back as empty.
     */
    var footer by mutableStateOf(prefs.getString(K_P_FOOTER, null) ?: "Thank you! 谢谢惠顾")
        private set

    /**
     * Updates every print state first, then writes all keys through one editor. Observers see the
     * new values at once, and storage gets one batched apply.
     */
    fun savePrint(mode: PrintMode, paper: Int, addr: String, name: String, company: String, header: String, foot: String) {
        printMode = mode
        // Any width other than 80, e.g. 76, becomes 58.
        paperMm = if (paper == 80) 80 else 58   // 只接受 58/80
        btAddress = addr; btName = name
        // Only these text fields are trimmed. The Bluetooth address and name are kept exactly as
        // given.
        companyName = company.trim(); headerLines = header.trim(); footer = foot.trim()
        prefs.edit().putString(K_P_MODE, mode.name).putInt(K_P_PAPER, paperMm)
            .putString(K_P_BT_ADDR, btAddress).putString(K_P_BT_NAME, btName)
            .putString(K_P_COMPANY, companyName).putString(K_P_HEADER, headerLines).putString(K_P_FOOTER, footer).apply()
    }

    // 小票设计
    var receiptDesign by mutableStateOf(ReceiptDesign.decode(prefs.getString(K_P_DESIGN, null)))
        private set
    /**
     * Writes the same company, header and footer keys as savePrint, so whichever of the two saves
     * last wins for those three.
     */
    fun saveReceiptDesign(d: ReceiptDesign, company: String, header: String, foot: String) {
        receiptDesign = d
        companyName = company.trim(); headerLines = header.trim(); footer = foot.trim()
        prefs.edit().putString(K_P_DESIGN, d.encode())
            .putString(K_P_COMPANY, companyName).putString(K_P_HEADER, headerLines).putString(K_P_FOOTER, footer).apply()
    }

    // 应用锁
    var appLocked by mutableStateOf(prefs.getBoolean("app_locked", false))
    /**
     * appLocked has a public setter. Assigning it directly changes only the state, while setLocked
     * also persists the value.
     */
    fun setLocked(v: Boolean) { appLocked = v; prefs.edit().putBoolean("app_locked", v).apply() }
    /**
     * The setter stores the value as given. A stored "123" reads back as "0000", and so does a
     * missing value.
     */
    var lockPin: String
        get() = prefs.getString("lock_pin", null)?.takeIf { it.length >= 4 } ?: "0000"   // 未设或不足 4 位时用 0000
        set(v) = prefs.edit().putString("lock_pin", v).apply()

    // 主页隐藏的单据类型（按单据名存为逗号分隔集合）
    var homeHidden by mutableStateOf(
        (prefs.getString("home_hidden", "") ?: "").split(",").filter { it.isNotBlank() }.toSet()
    )
        private set
    /**
     * A type is visible unless its enum name is in the hidden set.
     */
    fun showOnHome(t: DocType) = t.name !in homeHidden
    fun setShowOnHome(t: DocType, show: Boolean) {
        // Set minus and plus make repeated calls harmless. The whole set is rewritten as
        // comma-joined names, and blanks are dropped on load, so an empty string gives an empty
        // set.
        homeHidden = if (show) homeHidden - t.name else homeHidden + t.name
        prefs.edit().putString("home_hidden", homeHidden.joinToString(",")).apply()
    }

    // 本机销售地点
    var salesLocation: String
        get() = prefs.getString("sales_location", "") ?: ""
        set(v) = prefs.edit().putString("sales_location", v.trim()).apply()

    // 每个用户各自的销售人员，键按用户名（去空白、大写）
    fun agentFor(user: String): String = prefs.getString("agent_" + user.trim().uppercase(), "") ?: ""
    /**
     * Uses the same key normalization as agentFor, so " sa " and "SA" share the key agent_SA. The
     * agent name is trimmed before saving.
     */
    fun setAgent(user: String, agent: String) = prefs.edit().putString("agent_" + user.trim().uppercase(), agent.trim()).apply()

    // 按单据类型记住的格式名。键 ac_tpl_<类型名>；
    // 未设或含 Listing / Audit Trail 时按下方默认（空=用账户默认格式）
    fun acTemplate(type: DocType): String {
        val v = prefs.getString("ac_tpl_${type.name}", null)
        // A stored name containing Listing or Audit Trail, in any letter case, is ignored and the
        // per-type default is returned instead.
        if (v != null && (v.contains("Listing", true) || v.contains("Audit Trail", true))) return when (type) {
            DocType.CASH_SALE -> "Cash Sale"
            DocType.INVOICE -> "Invoice"
            DocType.SALES_ORDER -> "Sales Order"
            DocType.RECEIPT -> ""
        }
        // Any other stored value wins, even an empty one. The exhaustive when has no else branch,
        // so a new DocType constant must be added to both branches.
        return v ?: when (type) {
            DocType.CASH_SALE -> "Cash Sale"
            DocType.INVOICE -> "Invoice"
            DocType.SALES_ORDER -> "Sales Order"
            DocType.RECEIPT -> ""
        }
    }
    /**
     * Stored verbatim. Listing and Audit Trail names are filtered only when read back.
     */
    fun setAcTemplate(type: DocType, name: String) = prefs.edit().putString("ac_tpl_${type.name}", name).apply()

    /**
     * Several keys are inline literals elsewhere in the class, so new keys must avoid clashing
     * with those as well as with these.
     */
    private companion object {
        // SharedPreferences 键
        const val K_P_MODE = "print_mode"
        const val K_P_PAPER = "print_paper"
        const val K_P_BT_ADDR = "print_bt_addr"
        const val K_P_BT_NAME = "print_bt_name"
        const val K_P_COMPANY = "print_company"
        const val K_P_HEADER = "print_header"
        const val K_P_FOOTER = "print_footer"
        const val K_P_DESIGN = "print_design"
        const val K_UPDATE_URL = "update_url"
        const val K_LAST_CHECK = "update_last_check"
        const val K_CHECK_HOURS = "update_check_hours"
        const val K_LIC_TOKEN = "lic_token"       // 激活令牌
        const val K_LIC_SIG = "lic_sig"           // 授权签名
        const val K_LIC_INFO = "lic_info"         // 授权信息行
        const val K_LIC_CHECK = "lic_last_check"  // 上次校验时间
        const val K_LIC_SEEN = "lic_last_seen"    // 领取时间
        const val K_LIC_REG = "lic_reg"
        const val K_SYNC_KEY_OK = "sync_key_ok"   // 密钥是否校验 OK
        // Holds only the fallback base, not the hashed deviceId shown to users.
        const val K_DEVICE = "device_id"          // idBase 备用随机 UUID
    }
}
