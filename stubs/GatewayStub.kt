/*
 * Stand-in for the accounting system's HTTP gateway that GatewayClient talks to (not part of the app):
 * OAuth password and refresh grants (every v1 call needs a live bearer token, 401 otherwise),
 * connect/bind pairing codes, v1/{book}/data/{entity} list/get/post with filter, sort, fields, page and
 * pageSize evaluated, documents stored with a DocKey (a DocNo that exists is refused with "already
 * exists", an empty body creates nothing and is refused without a 403), the void/approve/transferable
 * actions, the DebtorAging, StockBalance and SalesOrderFulfillment services computed from its data,
 * report templates and a small PDF per document. Its data starts from "gateway" in stubs/data.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private typealias Row = MutableMap<String, JsonElement>

private fun Map<String, JsonElement>.field(k: String) = this[k] ?: entries.firstOrNull { it.key.equals(k, true) }?.value
private fun Map<String, JsonElement>.s(k: String) = (field(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun Map<String, JsonElement>.num(k: String) = s(k).toDoubleOrNull() ?: 0.0
private fun Map<String, JsonElement>.rows(k: String) = (field(k) as? JsonArray).orEmpty().map { it.jsonObject }
private fun r2(x: Double) = Math.round(x * 100) / 100.0

/** Small HTTP helpers shared by the gateway and backup stand-ins. */
internal object StubHttp {
    /** Query or form text as a map (the last value of a repeated name wins). */
    fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> URLDecoder.decode(p.substringBefore('='), "UTF-8") to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }

    /** Answers one exchange with JSON, or with [bytes] of [type]. */
    fun reply(ex: HttpExchange, code: Int, body: JsonElement?, bytes: ByteArray? = null, type: String = "application/json") {
        val out = bytes ?: body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }
}

class GatewayStub(seed: JsonObject) {
    private class Fail(val code: Int, val body: JsonObject) : Exception()
    private fun fail(code: Int, message: String): Nothing =
        throw Fail(code, buildJsonObject { putJsonObject("error") { put("message", message) } })
    private fun oauthFail(code: Int, error: String, text: String): Nothing =
        throw Fail(code, buildJsonObject { put("error", error); put("error_description", text) })
    private fun bindFail(error: String): Nothing = throw Fail(400, buildJsonObject { put("error", error) })

    private val clients = seed.rows("clients")
    private val books = seed.rows("books")
    private val users = seed.rows("users").associateBy { it.s("username").uppercase() }
    private val codes = seed.rows("pairingCodes")
    private val tenant = seed.s("tenant")
    private val tokenSeconds = seed.num("tokenSeconds").toLong().takeIf { it > 0 } ?: 3600L
    private val reports = seed["reports"]!!.jsonObject
    private val stock = seed.rows("stock")
    private val tables: Map<String, MutableList<Row>> = seed["data"]!!.jsonObject
        .mapValues { (_, v) -> v.jsonArray.map { it.jsonObject.toMutableMap() }.toMutableList() }

    private class Token(val user: String, val expiresAt: Long)
    private val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    private val connections = HashMap<String, String>()
    private val bound = HashMap<String, MutableSet<String>>()
    private var nextKey = 1000

    /** Test hook: every access token expires now; with [revoke] the refresh tokens stop working too. */
    @Synchronized fun expireTokens(revoke: Boolean = false) {
        tokens.replaceAll { _, t -> Token(t.user, 0L) }
        if (revoke) refreshTokens.clear()
    }

    /** Test hook: while true, every gateway connection is dropped without an answer (as when offline). */
    @Volatile var offline = false

    fun install(server: HttpServer) {
        server.createContext("/oauth/token") { ex -> handle(ex) { token(StubHttp.form(String(ex.requestBody.readBytes()))) } }
        server.createContext("/connect/bind") { ex -> handle(ex) { bind(Json.parseToJsonElement(String(ex.requestBody.readBytes())).jsonObject) } }
        server.createContext("/health") { ex -> handle(ex) { buildJsonObject { put("status", "ok"); put("version", "stand-in") } } }
        server.createContext("/v1/") { ex -> handle(ex) { v1(ex) } }
    }

    private fun handle(ex: HttpExchange, block: () -> Any) {
        if (offline) return ex.close()
        val (code, body) = synchronized(this) {
            try { 200 to block() } catch (f: Fail) { f.code to f.body } catch (e: Exception) {
                500 to buildJsonObject { putJsonObject("error") { put("message", e.toString()) } }
            }
        }
        if (body is ByteArray) StubHttp.reply(ex, code, null, body, "application/pdf") else StubHttp.reply(ex, code, body as JsonElement)
    }

    // ---- auth and pairing ----

    private fun token(form: Map<String, String>): JsonObject {
        // Client credentials are read only from client_id and client_secret in the form body, and
        // an Authorization: Basic header is ignored. OAuth 2.0 requires a token endpoint to accept
        // HTTP Basic authentication from clients that were issued a password.
        val client = clients.firstOrNull { it.s("client_id") == form["client_id"] } ?: oauthFail(401, "invalid_client", "Unknown client")
        if (client.s("client_secret").isNotEmpty() && client.s("client_secret") != form["client_secret"])
            oauthFail(401, "invalid_client", "Wrong client secret")
        // A refresh token is stored only against the user, so the refresh grant does not check
        // which client it was issued to. OAuth 2.0 requires the server to confirm that a refresh
        // token belongs to the client presenting it.
        val user = when (form["grant_type"]) {
            "password" -> {
                val u = users[form["username"].orEmpty().uppercase()]
                if (u == null || u.s("password") != form["password"]) oauthFail(400, "invalid_grant", "Wrong user name or password")
                form["account_book_id"]?.let { b -> if (books.none { it.s("id") == b }) oauthFail(400, "invalid_grant", "Account book $b not found") }
                form["connection_id"]?.let { if (it !in connections) oauthFail(400, "invalid_grant", "Unknown connection") }
                u.s("username").uppercase()
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"]) ?: oauthFail(400, "invalid_grant", "Refresh token is invalid or expired")
            else -> oauthFail(400, "unsupported_grant_type", "Unsupported grant type")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = Token(user, System.currentTimeMillis() + tokenSeconds * 1000)
        refreshTokens[refresh] = user
        return buildJsonObject {
            put("access_token", access); put("token_type", "Bearer"); put("expires_in", tokenSeconds); put("refresh_token", refresh)
        }
    }

    private fun bind(body: JsonObject): JsonObject {
        val c = codes.firstOrNull { it.s("code") == body.s("code").uppercase() } ?: bindFail("invalid_code")
        if (LocalDate.parse(c.s("expires")) < LocalDate.now()) bindFail("code_expired")
        val devices = bound.getOrPut(c.s("code")) { mutableSetOf() }
        val device = body.s("device_id")
        if (device !in devices && devices.size >= c.num("maxDevices")) bindFail("device_limit")
        devices += device
        val conn = "conn-" + UUID.randomUUID()
        connections[conn] = device
        return buildJsonObject {
            put("connection_id", conn)
            putJsonObject("app") { put("client_id", clients[0].s("client_id")); put("name", clients[0].s("name")) }
            putJsonObject("tenant") { put("name", tenant) }
            put("account_books", buildJsonArray {
                books.forEach { b -> add(buildJsonObject { put("id", b.s("id")); put("name", b.s("name")); put("connector_online", true) }) }
            })
        }
    }

    // ---- v1/{book}/... ----

    private fun v1(ex: HttpExchange): Any {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        // A missing, unknown or expired bearer token gets a 401 with a JSON body but no
        // WWW-Authenticate header. OAuth 2.0 bearer-token usage requires a 401 to include a
        // WWW-Authenticate: Bearer header naming the error.
        val t = tokens[auth]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: oauthFail(401, "invalid_token", "The access token is missing, invalid or expired")
        val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (books.none { it.s("id") == seg.getOrNull(1) }) fail(404, "Account book ${seg.getOrNull(1)} not found")
        val q = StubHttp.form(ex.requestURI.rawQuery)
        return when (seg.getOrNull(2)) {
            "data" -> data(ex.requestMethod, t.user, seg.drop(3), q, ex.requestBody.readBytes())
            "services" -> service(seg.getOrNull(3).orEmpty(), q)
            "reports" -> report(seg.drop(3), q)
            else -> fail(404, "Not found")
        }
    }

    private fun need(user: String, entity: String, right: String) {
        if ((users[user]?.field("denied") as? JsonArray).orEmpty().any { (it as JsonPrimitive).content == "$entity:$right" })
            fail(403, "No permission to $right $entity")
    }

    private fun table(entity: String) = tables[entity] ?: fail(404, "Unknown entity $entity")
    private fun keyOf(entity: String) = when (entity) {
        "debtors" -> "AccNo"; "stockitems" -> "ItemCode"; "taxcodes" -> "TaxCode"; "paymentmethods" -> "PaymentMethod"
        "stocklocations" -> "Location"; "salesagents" -> "SalesAgent"; "serialnumbers" -> "SerialNumber"; else -> "DocKey"
    }

    private fun data(method: String, user: String, rest: List<String>, q: Map<String, String>, body: ByteArray): JsonElement {
        val entity = rest.firstOrNull()?.lowercase() ?: fail(404, "Entity missing")
        val t = table(entity)
        val key = rest.getOrNull(1)
        if (method == "GET") need(user, entity, "view") else if (key == null) need(user, entity, "new")
        return when {
            method == "GET" && key == null -> list(t, q)
            method == "GET" -> one(entity, t, key!!)
            key == null -> post(entity, Json.parseToJsonElement(String(body).ifBlank { "{}" }).jsonObject)
            else -> action(entity, t.firstOrNull { it.s(keyOf(entity)) == key } ?: fail(404, "Document not found"), rest.getOrNull(2).orEmpty())
        }
    }

    private fun list(all: List<Row>, q: Map<String, String>): JsonObject {
        val filter = q["filter"]
        var rows = if (filter.isNullOrBlank()) all else all.filter { matches(it, filter) }
        q["sort"]?.takeIf { it.isNotBlank() }?.let { rows = rows.sortedWith(sortOf(it)) }
        val size = q["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val fields = q["fields"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        return buildJsonObject {
            put("value", JsonArray(rows.drop((page - 1) * size).take(size).map { r ->
                JsonObject(if (fields == null) r else r.filterKeys { k -> fields.any { it.equals(k, true) } })
            }))
            put("count", rows.size); put("page", page); put("pageSize", size)
            put("totalPages", maxOf(1, ceil(rows.size / size.toDouble()).toInt()))
        }
    }

    private val clause = Regex("""\s*(\w+)\s+(eq|ne|gt|ge|lt|le)\s+('(?:[^']|'')*'|[^\s']+)\s*""", RegexOption.IGNORE_CASE)
    private val and = Regex("""and\s+""", RegexOption.IGNORE_CASE)

    /** OData-like filter: clauses `Field op value` joined by `and`; numbers compare as numbers, text ignores case. */
    private fun matches(row: Row, filter: String): Boolean {
        var i = 0
        var ok = true
        while (true) {
            val m = clause.matchAt(filter, i) ?: fail(400, "Invalid filter: $filter")
            val v = (row.field(m.groupValues[1]) as? JsonPrimitive)?.contentOrNull.orEmpty()
            val lit = m.groupValues[3].let { if (it.startsWith("'")) it.substring(1, it.length - 1).replace("''", "'") else it }
            val a = v.toDoubleOrNull()
            val b = lit.toDoubleOrNull()
            val c = if (a != null && b != null) a.compareTo(b) else v.compareTo(lit, ignoreCase = true)
            ok = ok && when (m.groupValues[2].lowercase()) {
                "eq" -> c == 0; "ne" -> c != 0; "gt" -> c > 0; "ge" -> c >= 0; "lt" -> c < 0; else -> c <= 0
            }
            i = m.range.last + 1
            if (i >= filter.length) return ok
            i = (and.matchAt(filter, i) ?: fail(400, "Invalid filter: $filter")).range.last + 1
        }
    }

    private fun sortOf(spec: String): Comparator<Row> = spec.split(',').map { it.trim().split(Regex("\\s+")) }
        .map { p ->
            val c = Comparator<Row> { x, y ->
                val a = x.s(p[0]); val b = y.s(p[0])
                val na = a.toDoubleOrNull(); val nb = b.toDoubleOrNull()
                if (na != null && nb != null) na.compareTo(nb) else a.compareTo(b, ignoreCase = true)
            }
            if (p.getOrNull(1).equals("desc", true)) c.reversed() else c
        }.reduce { a, b -> a.then(b) }

    private fun one(entity: String, t: List<Row>, key: String): JsonObject {
        if (entity != "stockitems") return JsonObject(t.firstOrNull { it.s(keyOf(entity)).equals(key, true) } ?: fail(404, "Record $key not found"))
        // One row per unit in the list; the single item carries its units under UOMs.
        val rows = t.filter { it.s("ItemCode").equals(key, true) }.ifEmpty { fail(404, "Item $key not found") }
        val main = rows.firstOrNull { it.s("UOM") == it.s("SalesUOM") } ?: rows.first()
        return JsonObject(main + ("UOMs" to JsonArray(rows.map { r ->
            buildJsonObject { put("UOM", r.s("UOM")); put("Rate", r.num("Rate")); put("Price", r.num("Price")); put("BarCode", r.s("BarCode")) }
        })))
    }

    // ---- documents ----

    private val prefixes = mapOf("cashsales" to "CS", "salesinvoices" to "IV", "salesorders" to "SO", "arreceipts" to "OR")
    private val sources = mapOf("SO" to "salesorders", "QT" to "quotations", "DO" to "deliveryorders")

    private fun post(entity: String, body: JsonObject): JsonObject {
        val prefix = prefixes[entity] ?: fail(405, "$entity cannot be created here")
        val debtor = body.s("DebtorCode").ifBlank { fail(400, "DebtorCode is required") }
        table("debtors").firstOrNull { it.s("AccNo").equals(debtor, true) } ?: fail(400, "Debtor $debtor not found")
        val t = table(entity)
        val docNo = body.s("DocNo").ifBlank { "$prefix-S%05d".format(nextKey + 1) }
        if (t.any { it.s("DocNo").equals(docNo, true) }) fail(400, "DocNo $docNo already exists")
        val row: Row = linkedMapOf("DocKey" to JsonPrimitive((++nextKey).toString()), "DocNo" to JsonPrimitive(docNo),
            "DebtorCode" to JsonPrimitive(debtor), "DocDate" to JsonPrimitive(body.s("DocDate").ifBlank { LocalDate.now().toString() }),
            "Cancelled" to JsonPrimitive("F"), "DocStatus" to JsonPrimitive(if (body.s("IsDraft") == "true") "D" else "A"))
        for (k in listOf("Ref", "Remark1", "PaymentMethod", "SalesLocation", "SalesAgent", "Description", "Note"))
            body[k]?.let { row[k] = it }
        // Everything is checked before anything changes; the changes run only once the document is valid.
        val commits = mutableListOf<() -> Unit>()
        if (entity == "arreceipts") receipt(row, body, commits) else lines(row, body, commits)
        commits.forEach { it() }
        t += row
        if (entity == "salesinvoices") table("arinvoices") += linkedMapOf("DocKey" to row["DocKey"]!!, "DocNo" to row["DocNo"]!!,
            "DebtorCode" to row["DebtorCode"]!!, "DocDate" to row["DocDate"]!!,
            "DueDate" to JsonPrimitive(LocalDate.parse(row.s("DocDate").take(10)).plusDays(30).toString()),
            "NetTotal" to row["NetTotal"]!!, "Outstanding" to row["NetTotal"]!!, "Cancelled" to JsonPrimitive("F"))
        return JsonObject(row)
    }

    private fun lines(row: Row, body: JsonObject, commits: MutableList<() -> Unit>) {
        val detail = mutableListOf<Map<String, JsonElement>>()
        for (tf in body.rows("transferFrom")) {
            val no = tf.s("docNo")
            val src = table(sources[tf.s("docType")] ?: fail(400, "Unknown source type ${tf.s("docType")}"))
                .firstOrNull { it.s("DocNo") == no && it.s("DebtorCode").equals(row.s("DebtorCode"), true) } ?: fail(400, "Source $no not found")
            if (src.s("Cancelled") == "T") fail(400, "Source $no is cancelled")
            val srcLines = src.rows("Detail")
            val picks = tf.rows("lines").map { it.num("seq").toInt() to it.num("qty") }
                .ifEmpty { srcLines.map { it.num("Seq").toInt() to it.num("Qty") - it.num("TransQty") }.filter { it.second > 1e-9 } }
            for ((seq, qty) in picks) {
                val l = srcLines.firstOrNull { it.num("Seq").toInt() == seq } ?: fail(400, "Line $seq not found on $no")
                val left = l.num("Qty") - l.num("TransQty")
                if (qty <= 0 || qty > left + 1e-9) fail(400, "Quantity $qty on line $seq is more than the $left left on $no")
                val disc = l.s("Discount").let { if (it.endsWith("%") || it.isBlank()) it else r2(it.toDouble() * qty / l.num("Qty")).toString() }
                detail += l + mapOf("Qty" to JsonPrimitive(qty), "Discount" to JsonPrimitive(disc))
                commits += { src["Detail"] = JsonArray(src.rows("Detail").map { d ->
                    if (d.num("Seq").toInt() == seq) JsonObject(d + ("TransQty" to JsonPrimitive(d.num("TransQty") + qty))) else d }) }
            }
        }
        detail += body.rows("Detail")
        if (detail.isEmpty()) fail(400, "A document needs at least one line")
        val rates = table("taxcodes").associate { it.s("TaxCode").uppercase() to it.num("TaxRate") }
        val items = table("stockitems")
        val out = detail.mapIndexed { i, l ->
            val code = l.s("ItemCode")
            if (items.none { it.s("ItemCode").equals(code, true) }) fail(400, "Item $code not found")
            if (l.num("Qty") <= 0) fail(400, "Quantity of $code must be more than 0")
            for (sn in l.s("SerialNoList").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val s = table("serialnumbers").firstOrNull { it.s("SerialNumber") == sn && it.s("ItemCode") == code && it.num("Qty") == 1.0 }
                    ?: fail(400, "Serial number $sn is not in stock")
                commits += { s["Qty"] = JsonPrimitive(0) }
            }
            val gross = l.num("Qty") * l.num("UnitPrice")
            val d = l.s("Discount")
            val sub = r2(gross - if (d.endsWith("%")) gross * (d.dropLast(1).toDoubleOrNull() ?: 0.0) / 100 else d.toDoubleOrNull() ?: 0.0)
            val tax = r2(sub * (rates[l.s("TaxCode").uppercase()] ?: 0.0) / 100)
            JsonObject(l + mapOf("Seq" to JsonPrimitive(i + 1), "SubTotal" to JsonPrimitive(sub), "Tax" to JsonPrimitive(tax), "TransQty" to JsonPrimitive(0)))
        }
        val sub = r2(out.sumOf { it.num("SubTotal") })
        val tax = r2(out.sumOf { it.num("Tax") })
        row["Detail"] = JsonArray(out)
        row["Total"] = JsonPrimitive(sub); row["Tax"] = JsonPrimitive(tax)
        row["NetTotal"] = JsonPrimitive(r2(sub + tax)); row["FinalTotal"] = JsonPrimitive(r2(sub + tax))
    }

    private fun receipt(row: Row, body: JsonObject, commits: MutableList<() -> Unit>) {
        val pays = body.rows("PaymentMethodDetail").ifEmpty { fail(400, "PaymentMethodDetail is required") }
        val amount = r2(pays.sumOf { it.num("PaymentAmt") })
        var paid = 0.0
        for (k in body.rows("KnockOffDetail")) {
            val ar = table(if (k.s("DocType") == "RD") "ardebitnotes" else "arinvoices")
                .firstOrNull { it.s("DocNo") == k.s("DocNo") && it.s("DebtorCode").equals(row.s("DebtorCode"), true) && it.s("Cancelled") != "T" }
                ?: fail(400, "Knock-off document ${k.s("DocNo")} not found")
            val amt = k.num("PaidAmount")
            if (amt > ar.num("Outstanding") + 0.005) fail(400, "PaidAmount $amt is more than the ${ar.num("Outstanding")} outstanding on ${k.s("DocNo")}")
            paid += amt
            commits += { ar["Outstanding"] = JsonPrimitive(r2(ar.num("Outstanding") - amt)) }
        }
        if (paid > amount + 0.005) fail(400, "Knock-off total $paid is more than the payment $amount")
        row["PaymentMethodDetail"] = JsonArray(pays); row["KnockOffDetail"] = body["KnockOffDetail"] ?: JsonArray(emptyList())
        row["NetTotal"] = JsonPrimitive(amount)
    }

    private fun action(entity: String, row: Row, action: String): JsonObject = when (action) {
        "void" -> {
            if (row.s("Cancelled") == "T") fail(400, "Document ${row.s("DocNo")} is already void")
            row["Cancelled"] = JsonPrimitive("T"); row["DocStatus"] = JsonPrimitive("V")
            if (entity == "arreceipts") for (k in row.rows("KnockOffDetail"))
                table(if (k.s("DocType") == "RD") "ardebitnotes" else "arinvoices").filter { it.s("DocNo") == k.s("DocNo") }
                    .forEach { it["Outstanding"] = JsonPrimitive(r2(it.num("Outstanding") + k.num("PaidAmount"))) }
            if (entity == "salesinvoices") table("arinvoices").filter { it.s("DocNo") == row.s("DocNo") }.forEach { it["Cancelled"] = JsonPrimitive("T") }
            JsonObject(row)
        }
        "approve" -> {
            if (row.s("DocStatus") != "D") fail(400, "Document ${row.s("DocNo")} is already approved")
            row["DocStatus"] = JsonPrimitive("A")
            JsonObject(row)
        }
        "transferable" -> buildJsonObject {
            put("cancelled", row.s("Cancelled") == "T")
            put("lines", JsonArray(row.rows("Detail").map { l ->
                buildJsonObject {
                    put("seq", l.num("Seq").toInt()); put("itemCode", l.s("ItemCode")); put("description", l.s("Description"))
                    put("uom", l.s("UOM")); put("qty", l.num("Qty")); put("transferredQty", l.num("TransQty"))
                    put("remainingQty", l.num("Qty") - l.num("TransQty"))
                }
            }))
        }
        else -> fail(404, "Unknown action $action")
    }

    // ---- services ----

    private fun service(name: String, q: Map<String, String>): JsonObject = when (name) {
        "DebtorAging" -> {
            val today = LocalDate.now().toString()
            val open = (table("arinvoices") + table("ardebitnotes")).filter { it.s("Cancelled") != "T" }
            buildJsonObject {
                put("rows", JsonArray(table("debtors").map { d ->
                    val mine = open.filter { it.s("DebtorCode") == d.s("AccNo") }
                    buildJsonObject {
                        put("AccNo", d.s("AccNo")); put("Balance", r2(mine.sumOf { it.num("Outstanding") }))
                        put("TotalOverDue", r2(mine.filter { it.s("DueDate") < today }.sumOf { it.num("Outstanding") }))
                    }
                }))
            }
        }
        "StockBalance" -> {
            // Opening stock (smallest unit) less what live cash sales and invoices took, per item and location.
            val rate = table("stockitems").associate { (it.s("ItemCode") + "|" + it.s("UOM")).uppercase() to it.num("Rate") }
            val sold = (table("cashsales") + table("salesinvoices")).filter { it.s("Cancelled") != "T" }.flatMap { d ->
                d.rows("Detail").map { l ->
                    (l.s("ItemCode") + "|" + d.s("SalesLocation").ifBlank { "HQ" }).uppercase() to
                        l.num("Qty") * (rate[(l.s("ItemCode") + "|" + l.s("UOM")).uppercase()] ?: 1.0)
                }
            }.groupBy({ it.first }, { it.second })
            buildJsonObject {
                put("rows", JsonArray(stock.map { s ->
                    val left = s.num("Qty") - sold[(s.s("ItemCode") + "|" + s.s("Location")).uppercase()].orEmpty().sum()
                    buildJsonObject {
                        put("ItemCode", s.s("ItemCode")); put("Location", s.s("Location"))
                        put("Balance", left); put("Rate", 1); put("SmallestBalQty", left)
                    }
                }))
            }
        }
        "SalesOrderFulfillment" -> {
            val from = q["fromDate"] ?: "0000"
            val to = q["toDate"] ?: "9999"
            buildJsonObject {
                put("lines", JsonArray(table("salesorders").filter { it.s("Cancelled") != "T" && it.s("DocDate").take(10) in from..to }
                    .flatMap { so ->
                        so.rows("Detail").filter { it.num("Qty") - it.num("TransQty") > 1e-9 }.map { l ->
                            buildJsonObject {
                                put("DocNo", so.s("DocNo")); put("ItemCode", l.s("ItemCode")); put("Location", so.s("SalesLocation"))
                                put("UOM", l.s("UOM")); put("OutstandingQty", l.num("Qty") - l.num("TransQty"))
                            }
                        }
                    }))
            }
        }
        else -> fail(404, "Unknown service $name")
    }

    // ---- reports ----

    private val reportEntity = mapOf("Sales/CashSale" to "cashsales", "Sales/SalesInvoice" to "salesinvoices",
        "Sales/SalesOrder" to "salesorders", "AR/ARReceipt" to "arreceipts")

    private fun report(seg: List<String>, q: Map<String, String>): Any {
        val name = seg.take(2).joinToString("/")
        val templates = reports[name]?.jsonArray?.map { it.jsonObject } ?: fail(404, "Report $name not found")
        if (seg.size == 2) return buildJsonObject { put("report", name); put("templates", JsonArray(templates)) }
        if (seg[2] != "pdf") fail(400, "Unsupported format ${seg[2]}")
        val doc = table(reportEntity[name]!!).firstOrNull { it.s("DocKey") == q["id"] } ?: fail(404, "Document ${q["id"]} not found")
        val tpl = q["reportFormat"]?.takeIf { it.isNotBlank() }
            ?: templates.firstOrNull { it.s("isDefault") == "true" }?.s("name") ?: templates.first().s("name")
        if (templates.none { it.s("name") == tpl }) fail(400, "Report format $tpl not found")
        return pdf(listOf(tpl, "${doc.s("DocNo")}  ${doc.s("DocDate")}", "Customer: ${doc.s("DebtorCode")}") +
            doc.rows("Detail").map { "${it.s("ItemCode")} x ${it.s("Qty")} ${it.s("UOM")}  ${it.s("SubTotal")}" } +
            "Total: ${doc.s("NetTotal")}")
    }

    /** A one-page PDF (Helvetica, one text line per entry) with a correct cross-reference table. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, l ->
            val safe = l.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            "BT /F1 11 Tf 40 ${800 - 16 * i} Td ($safe) Tj ET"
        }.joinToString("\n")
        val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${text.length} >>\nstream\n$text\nendstream")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
