/*
 * Tests two plain functions without Android. parseConnectionFile turns text, JSON, or a ZIP
 * holding either into a map with lower-case keys. validateServerSettings returns null for input it
 * accepts and non-null otherwise.
 */
package com.galvalia.kaidan.ui.settings

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ServerSettingsRulesTest {
    private val want = mapOf("serverurl" to "http://h:8/", "clientid" to "C", "loginpassword" to "p=w")

    @Test
    fun connectionFile_txtJsonZip() {
        // Starts with a byte-order mark and mixes CRLF and LF, ':' and '=', and key case. Only the
        // first '=' splits, so the value stays p=w, and the unknown Note key is left out of the
        // map.
        val txt = "\uFEFFServerURL: http://h:8/\r\nclientid = C\nLoginPassword=p=w\nNote: ignored\n"
        assertEquals(want, parseConnectionFile(txt.toByteArray()))
        assertEquals(want, parseConnectionFile("""{"ServerURL":"http://h:8/","ClientID":"C","LoginPassword":"p=w","x":1}""".toByteArray()))
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z -> z.putNextEntry(ZipEntry("dir/")); z.putNextEntry(ZipEntry("dir/a.json")); z.write(txt.toByteArray()) }
        }.toByteArray()
        // The ZIP holds a folder entry and then a .json entry whose content is the text form, and
        // the same map is expected.
        assertEquals(want, parseConnectionFile(zip))
        assertEquals(emptyMap<String, String>(), parseConnectionFile("hello".toByteArray()))
    }

    @Test
    fun validate_urlAndRequiredFields_secretOptional() {
        assertNull(validateServerSettings(" http://127.0.0.1:8080/ ", "C", "B", "U", "P"))
        // A URL without a scheme is refused, as is an empty last argument.
        assertNotNull(validateServerSettings("server.example", "C", "B", "U", "P"))
        assertNotNull(validateServerSettings("http://h/", "C", "B", "U", ""))
    }
}
