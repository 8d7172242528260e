// Replacement of the app's backend for local runs and tests: reading requests (query, form-urlencoded, multipart).
package backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

/** One multipart section: a text field when filename is null, otherwise an uploaded file. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String
        get() = String(bytes, UTF_8)
}

class Request(
    val query: Map<String, String>,
    val token: String?,
    val fields: Map<String, String>,
    val parts: List<Part>
) {
    /** A form field, or the text of a multipart section without a file name. */
    fun field(name: String): String? =
        fields[name] ?: parts.firstOrNull { it.name == name && it.filename == null }?.text

    /** A multipart section by name, file or not. */
    fun part(name: String): Part? = parts.firstOrNull { it.name == name }
}

object Requests {

    fun read(exchange: HttpExchange): Request {
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        var fields: Map<String, String> = emptyMap()
        var parts: List<Part> = emptyList()
        when {
            contentType.startsWith("multipart/", ignoreCase = true) ->
                parts = parseMultipart(body, boundaryOf(contentType))
            contentType.startsWith("application/x-www-form-urlencoded", ignoreCase = true) ->
                fields = parseUrlEncoded(String(body, UTF_8))
        }
        return Request(
            parseUrlEncoded(exchange.requestURI.rawQuery ?: ""),
            exchange.requestHeaders.getFirst("X-Token"),
            fields,
            parts
        )
    }

    fun parseUrlEncoded(s: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val key = if (i < 0) pair else pair.substring(0, i)
            val value = if (i < 0) "" else pair.substring(i + 1)
            map[URLDecoder.decode(key, UTF_8)] = URLDecoder.decode(value, UTF_8)
        }
        return map
    }

    private fun boundaryOf(contentType: String): String {
        val b = contentType.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substring("boundary=".length) ?: return ""
        return b.trim('"')
    }

    /** Sections between "--boundary" lines; each has headers, a blank line, then its bytes. */
    fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
        val parts = mutableListOf<Part>()
        if (boundary.isEmpty()) return parts
        val delimiter = "--$boundary".toByteArray(UTF_8)
        val nextDelimiter = "\r\n--$boundary".toByteArray(UTF_8)
        val headerEnd = "\r\n\r\n".toByteArray(UTF_8)
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            pos += delimiter.size
            // "--" right after a delimiter closes the body.
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            val headersStart = pos + 2 // skip CRLF
            val headersEnd = indexOf(body, headerEnd, headersStart)
            if (headersEnd < 0) break
            val contentStart = headersEnd + headerEnd.size
            val contentEnd = indexOf(body, nextDelimiter, contentStart)
            if (contentEnd < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, UTF_8)
            var name = ""
            var filename: String? = null
            var type: String? = null
            for (line in headers.split("\r\n")) {
                val colon = line.indexOf(':')
                if (colon < 0) continue
                val key = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                if (key.equals("Content-Disposition", ignoreCase = true)) {
                    name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(value)?.groupValues?.get(1) ?: ""
                    filename = Regex("(?:^|;)\\s*filename=\"([^\"]*)\"").find(value)?.groupValues?.get(1)
                } else if (key.equals("Content-Type", ignoreCase = true)) {
                    type = value
                }
            }
            parts.add(Part(name, filename, type, body.copyOfRange(contentStart, contentEnd)))
            pos = contentEnd + 2 // at the next "--boundary"
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - pattern.size) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }
}
