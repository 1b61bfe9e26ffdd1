/*
 * Gathers small helpers used across the program. They parse and write text made of BEGIN/END
 * components with folded lines, read WebDAV multistatus bodies into Dav.Response lists, and turn
 * TLS sessions, protocol names and status lines into OkHttp types. They also canonicalise host
 * names, read font-family XML resources and combine coroutine-context elements. Component text is
 * read through parse and unfoldLine and written through write and fold. Hosts go through
 * toCanonicalHost and decodeIpv6, and font resources through the resource parse, readCerts and
 * skip. The only shared mutable state is sIsTagEnabledMethod and sTraceTagApp, which isEnabled
 * fills lazily.
 */
package kotlin

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Trace
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.util.Xml
import android.view.View

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.core.R as CoreR
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.provider.FontRequest
import androidx.customview.poolingcontainer.PoolingContainerListenerHolder

import app.kompakt.calendar.R
import app.kompakt.calendar.model.Component
import app.kompakt.calendar.model.Prop
import app.kompakt.calendar.sync.Dav

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.IDN
import java.net.InetAddress
import java.net.ProtocolException
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.xml.parsers.DocumentBuilderFactory

import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.jvm.internal.Ref
import kotlin.sequences.SequenceBuilderIterator
import kotlin.sequences.SequenceScope
import kotlin.text.Charsets

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.TlsVersion
import okhttp3.internal.http.StatusLine
import okhttp3.internal.immutableListOf
import okhttp3.internal.parseHexDigit

import okio.AsyncTimeout
import okio.Buffer

import org.w3c.dom.Element
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Cached reflective handle to the Trace isTagEnabled(long) method. It stays null until isEnabled's
 * reflective path first resolves it. Once it is non-null, isEnabled skips the direct
 * Trace.isEnabled() call.
 */
@JvmField
var sIsTagEnabledMethod: Method? = null

/**
 * Value of Trace's TRACE_TAG_APP field, read by reflection together with sIsTagEnabledMethod. It
 * is zero until that lookup succeeds and is the argument to every reflective isTagEnabled call.
 */
@JvmField
var sTraceTagApp: Long = 0

/**
 * An Element acts as a context holding only itself, so it answers with itself when the key matches
 * and null for any other key.
 */
fun get(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    if (element.key != key) null else element


/**
 * Builds an OkHttp Handshake snapshot from an SSL session. A missing cipher suite or protocol is a
 * state error. The null cipher names and protocol NONE mean no handshake took place and are
 * reported as IOException.
 */
@Throws(IOException::class)
fun get(sslSession: SSLSession): Handshake {
    val empty: List<Certificate> = emptyList()
    val cipherSuiteString = sslSession.cipherSuite ?: throw IllegalStateException("cipherSuite == null")
    if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") throw IOException("cipherSuite == $cipherSuiteString")

    val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
    val tlsVersionString = sslSession.protocol ?: throw IllegalStateException("tlsVersion == null")
    if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")

    val tlsVersion = TlsVersion.forJavaName(tlsVersionString)
    // An unverified peer yields an empty certificate list instead of failing. The list is captured
    // here and returned by the lambda that Handshake uses to supply peer certificates.
    val peerCertificates = try {
        sslSession.peerCertificates?.let { immutableListOf(*it) } ?: empty
    } catch (e: SSLPeerUnverifiedException) {
        empty
    }

    val localCertificates = sslSession.localCertificates?.let { immutableListOf(*it) } ?: empty
    return Handshake(tlsVersion, cipherSuite, localCertificates) { peerCertificates }
}

/**
 * Matches exactly and case-sensitively against each known identifier. Any other string, including
 * another capitalisation, raises IOException.
 */
@Throws(IOException::class)
fun get(protocol: String): Protocol = when {
    protocol == "http/1.0" -> Protocol.HTTP_1_0
    protocol == "http/1.1" -> Protocol.HTTP_1_1
    protocol == "h2_prior_knowledge" -> Protocol.H2_PRIOR_KNOWLEDGE
    protocol == "h2" -> Protocol.HTTP_2
    protocol == "spdy/3.1" -> Protocol.SPDY_3
    protocol == "quic" -> Protocol.QUIC
    else -> throw IOException("Unexpected protocol: $protocol")
}


/**
 * Parses a font-family XML resource. When the root carries provider authority, package and query
 * attributes, it returns a ProviderResourceEntry and ignores child elements. Otherwise it collects
 * each font child into a FontFamilyFilesResourceEntry, or returns null when there are none.
 */
@Throws(IOException::class, XmlPullParserException::class)
fun parse(parser: XmlResourceParser, resources: Resources): FontResourcesParserCompat.FamilyResourceEntry? {
    var type: Int
    // Skips prolog events up to the first element. Reaching the document end first means there is
    // no root element.
    do {
        type = parser.next()
    } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
    if (type != XmlPullParser.START_TAG) {
        throw XmlPullParserException("No start tag found")
    }
    // require throws XmlPullParserException unless the current event is a font-family start tag.
    parser.require(XmlPullParser.START_TAG, null, "font-family")
    if (parser.name == "font-family") {
        val array = resources.obtainAttributes(Xml.asAttributeSet(parser), CoreR.styleable.FontFamily)
        val providerAuthority = array.getString(0)
        val providerPackage = array.getString(4)
        val query = array.getString(5)
        val certsId = array.getResourceId(1, 0)
        // Used when the attributes are absent: fetch strategy 1, fetch timeout 500, and certsId 0,
        // which readCerts turns into an empty list.
        val fetchStrategy = array.getInteger(2, 1)
        val fetchTimeout = array.getInteger(3, 500)
        val systemFontFamily = array.getString(6)
        array.recycle()
        if (providerAuthority != null && providerPackage != null && query != null) {
            // Any child elements of a provider font-family are read past and discarded.
            while (parser.next() != XmlPullParser.END_TAG) {
                skip(parser)
            }
            val certs = readCerts(resources, certsId)
            return FontResourcesParserCompat.ProviderResourceEntry(
                FontRequest(providerAuthority, providerPackage, query, certs),
                fetchStrategy, fetchTimeout, systemFontFamily
            )
        }
        val fonts = ArrayList<FontResourcesParserCompat.FontFileResourceEntry>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "font") {
                val fontArray = resources.obtainAttributes(Xml.asAttributeSet(parser), CoreR.styleable.FontFamilyFont)
                // Each attribute can appear under two indices. The first index of each pair wins
                // when present, otherwise the second is read. Weight defaults to 400, italic to 0
                // (not italic) and the collection index to 0.
                val weight = fontArray.getInt(if (fontArray.hasValue(8)) 8 else 1, 400)
                val italic = 1 == fontArray.getInt(if (fontArray.hasValue(6)) 6 else 2, 0)
                val ttcIndexAttr = if (fontArray.hasValue(9)) 9 else 3
                val variationSettings = fontArray.getString(if (fontArray.hasValue(7)) 7 else 4)
                val ttcIndex = fontArray.getInt(ttcIndexAttr, 0)
                val fontAttr = if (fontArray.hasValue(5)) 5 else 0
                // The same attribute supplies both a resource id and a string, so a font can be
                // referenced either way.
                val resourceId = fontArray.getResourceId(fontAttr, 0)
                val fileName = fontArray.getString(fontAttr)
                fontArray.recycle()
                while (parser.next() != XmlPullParser.END_TAG) {
                    skip(parser)
                }
                fonts.add(
                    FontResourcesParserCompat.FontFileResourceEntry(
                        weight, ttcIndex, resourceId, fileName, variationSettings, italic
                    )
                )
                continue
            }
            // Unknown child elements are skipped whole, including their nested elements.
            skip(parser)
        }
        if (fonts.isNotEmpty()) {
            return FontResourcesParserCompat.FontFamilyFilesResourceEntry(fonts.toTypedArray())
        }
    } else {
        skip(parser)
    }
    return null
}

/**
 * Parses an HTTP/1.x or ICY status line. For example, in "HTTP/1.1 404 Not Found" the minor
 * version '1' is at index 7 and the space at 8. The code "404" spans 9 to 11, a space sits at 12,
 * and the message is "Not Found". "ICY 200 OK" is treated as HTTP/1.0 with the code starting at
 * index 4.
 */
@Throws(ProtocolException::class)
fun parse_2(statusLine: String): StatusLine {
    val httpMinorVersion: Int
    val codeStart: Int

    when {
        statusLine.startsWith("HTTP/1.") -> {
            when {
                statusLine.length < 9 || statusLine[8] != ' ' -> throw ProtocolException("Unexpected status line: $statusLine")
                else -> {
                    // Character arithmetic gives the minor version digit. Any result other than 0
                    // or 1, including one from a non-digit, is rejected below.
                    httpMinorVersion = statusLine[7] - '0'
                    codeStart = 9

                    if (!(httpMinorVersion == 0) && !(httpMinorVersion == 1)) {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                }
            }
        }
        statusLine.startsWith("ICY ") -> {
            httpMinorVersion = 0
            codeStart = 4
        }
        else -> throw ProtocolException("Unexpected status line: $statusLine")
    }

    when {
        statusLine.length < codeStart + 3 -> throw ProtocolException("Unexpected status line: $statusLine")
        else -> {
            val code = try {
                statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (e: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            // A line ending right after the code, such as "HTTP/1.1 200", is valid and gets an
            // empty message. Otherwise a space must follow the three code characters.
            val message = when {
                statusLine.length > codeStart + 3 -> when {
                    statusLine[codeStart + 3] != ' ' -> throw ProtocolException("Unexpected status line: $statusLine")
                    else -> statusLine.substring(codeStart + 4)
                }
                else -> ""
            }

            return StatusLine(if (httpMinorVersion == 0) Protocol.HTTP_1_0 else Protocol.HTTP_1_1, code, message)
        }
    }
}



/**
 * transform wins when given. Otherwise a CharSequence or null is appended as text (null as
 * "null"), a Char as one character, and anything else through toString.
 */
fun <T> appendElement(builder: StringBuilder, element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> builder.append(transform(element))
        element == null || element is CharSequence -> builder.append(element as CharSequence?)
        element is Char -> builder.append(element)
        else -> builder.append(element.toString())
    }
}

/**
 * Runs with the AsyncTimeout lock held, which Condition.await requires, and picks the next expired
 * node after head. With an empty queue it waits up to the idle timeout, then returns head itself
 * as a value distinct from any real node. If the first node's deadline lies ahead, it waits and
 * returns null so the caller checks again. Otherwise it unlinks and returns that expired node.
 */
@Throws(InterruptedException::class)
fun `awaitTimeout$okio`(): AsyncTimeout? {
    val node = AsyncTimeout.head!!.next

    if (node == null) {
        val startNanos = System.nanoTime()
        AsyncTimeout.condition.await(AsyncTimeout.IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        // A node may be enqueued during the wait, and await can return early. So head is returned
        // only if the queue is still empty and the whole idle period has passed.
        return if (AsyncTimeout.head!!.next == null && System.nanoTime() - startNanos >= AsyncTimeout.IDLE_TIMEOUT_NANOS) {
            AsyncTimeout.head
        } else {
            null
        }
    }

    val waitNanos = node.timeoutAt - System.nanoTime()
    if (waitNanos > 0L) {
        AsyncTimeout.condition.await(waitNanos, TimeUnit.NANOSECONDS)
        return null
    }

    // Unlinks the expired node and clears its next pointer so it no longer refers into the queue.
    AsyncTimeout.head!!.next = node.next
    node.next = null
    return node
}


/**
 * With no cause, a close failure propagates normally. When a cause is present, a close failure is
 * attached to it as suppressed and not thrown, so the original exception is not lost. A null
 * closeable does nothing.
 */
fun closeFinally(closeable: Closeable?, cause: Throwable?) = when {
    closeable == null -> Unit
    cause == null -> closeable.close()
    else -> try {
        closeable.close()
    } catch (closeException: Throwable) {
        cause.addSuppressed(closeException)
    }
}

/**
 * Only the upper bound is checked here, and toIndex equal to size is allowed.
 */
fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

/**
 * Wraps an exception as Result's failure value, which throwOnFailure rethrows.
 */
fun createFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

/**
 * Decodes IPv6 text in input[pos, limit) into 16 bytes and returns null for any malformed form.
 * For example, in "1::2" group 1 fills bytes 0–1, and "::" leaves bytes 2–3 at zero and sets
 * compress=4. Group 2 fills bytes 4–5, making b=6. Bytes 4–5 are then moved to 14–15 and bytes
 * 4–13 are zeroed.
 */
fun decodeIpv6(pos: Int, limit: Int, input: String): InetAddress? {
    val address = ByteArray(16)
    var b = 0
    var compress = -1
    var groupOffset = -1
    var i = pos
    while (i < limit) {
        if (b == address.size) return null

        // The marker advances b by one zero group, so compress points just past it. As a result,
        // eight explicit groups plus "::" overflow the array and are rejected.
        if (i + 2 <= limit && input.startsWith("::", startIndex = i)) {
            // Compression marker; at most one is allowed
            if (compress != -1) return null
            i += 2
            b += 2
            compress = b
            if (i == limit) break
        } else if (b != 0) {
            if (input.startsWith(":", startIndex = i)) {
                i++
            } else if (input.startsWith(".", startIndex = i)) {
                // The last group is an embedded IPv4 address; reparse it from the group start
                val addressOffset = b - 2
                // The dotted part was first read as a hex group into b-2 and b-1. Those two bytes
                // are overwritten and two more follow, giving four octets.
                var addressIndex = addressOffset
                var j = groupOffset
                while (j < limit) {
                    if (addressIndex == address.size) return null
                    if (addressIndex != addressOffset) {
                        if (input[j] != '.') return null
                        j++
                    }
                    var value = 0
                    val start = j
                    while (j < limit) {
                        val c = input[j]
                        if (c < '0' || c > '9') break
                        // A leading zero followed by more digits, such as "01", is rejected.
                        if (value == 0 && start != j) return null
                        value = value * 10 + (c - '0')
                        if (value > 255) return null
                        j++
                    }
                    if (j - start == 0) return null
                    address[addressIndex++] = value.toByte()
                }
                // Exactly four octets must have been read, ending at b+2.
                if (addressIndex != b + 2) return null
                b += 2
                // The IPv4 part must come last, so decoding ends here.
                break
            } else {
                return null
            }
        }

        var value = 0
        groupOffset = i
        while (i < limit) {
            val hexDigit = input[i].parseHexDigit()
            if (hexDigit == -1) break
            value = (value shl 4) + hexDigit
            i++
        }
        val groupLength = i - groupOffset
        // A group must have 1–4 hex digits, so "12345" or an empty group is rejected.
        if (groupLength == 0 || groupLength > 4) return null

        address[b++] = (value.ushr(8) and 0xff).toByte()
        address[b++] = (value and 0xff).toByte()
    }

    if (b != address.size) {
        // Fewer than eight groups is valid only when a "::" was seen.
        if (compress == -1) return null
        // Move the groups after the compression marker to the end and zero-fill the gap
        val tail = b - compress
        System.arraycopy(address, compress, address, address.size - tail, tail)
        Arrays.fill(address, compress, address.size - b + compress, 0.toByte())
    }

    // With a 16-byte array, getByAddress builds the address without any name lookup.
    return InetAddress.getByAddress(address)
}



/**
 * Reads the platform emoji consistency set by reflection, so the code links even where that class
 * is absent. The set is returned only if every element is an IntArray. A missing class or method,
 * any failure, a null result or a wrong element type all give an empty set.
 */
fun getExclusions(): Set<*> = try {
    val emojiConsistencyClass = Class.forName("android.text.EmojiConsistency")
    val getEmojiConsistencySet: Method = emojiConsistencyClass.getMethod("getEmojiConsistencySet")
    val result = getEmojiConsistencySet.invoke(null)
    if (result == null) {
        Collections.emptySet<Any?>()
    } else {
        val set = result as Set<*>
        var hasInvalidElement = false
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            if (element !is IntArray) {
                hasInvalidElement = true
                break
            }
        }
        if (hasInvalidElement) {
            Collections.emptySet<Any?>()
        } else {
            set
        }
    }
} catch (e: Throwable) {
    Collections.emptySet<Any?>()
}

/**
 * Creates the holder on first access and stores it under a dedicated view tag, so later calls on
 * the same view get the same instance.
 */
fun getPoolingContainerListenerHolder(view: View): PoolingContainerListenerHolder {
    var holder = view.getTag(R.id.pooling_container_listener_holder_tag) as PoolingContainerListenerHolder?
    if (holder == null) {
        holder = PoolingContainerListenerHolder()
        view.setTag(R.id.pooling_container_listener_holder_tag, holder)
    }
    return holder
}

/**
 * Maps a single-bit flag to its bit position, e.g. 8 gives 3 and 256 gives 8. Combined flags, zero
 * and higher bits throw.
 */
fun indexOf(type: Int): Int {
    return when (type) {
        1 -> 0
        2 -> 1
        4 -> 2
        8 -> 3
        16 -> 4
        32 -> 5
        64 -> 6
        128 -> 7
        256 -> 8
        else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
    }
}

/**
 * Calls Trace.isEnabled() directly while no reflective handle is cached. If that method or class
 * is missing, it falls back to calling isTagEnabled(TRACE_TAG_APP) by reflection, caching the
 * handle and tag in the top-level fields on first success.
 */
fun isEnabled(): Boolean {
    try {
        if (sIsTagEnabledMethod == null) {
            return Trace.isEnabled()
        }
    } catch (e: NoSuchMethodError) {
    } catch (e: NoClassDefFoundError) {
    }

    var result = false
    try {
        if (sIsTagEnabledMethod == null) {
            val traceClazz: Class<*> = Trace::class.java
            sTraceTagApp = traceClazz.getField("TRACE_TAG_APP").getLong(null)
            sIsTagEnabledMethod = traceClazz.getMethod("isTagEnabled", *arrayOf<Class<*>>(java.lang.Long.TYPE))
        }
        result = sIsTagEnabledMethod!!.invoke(null, sTraceTagApp) as Boolean
    } catch (e: Exception) {
        // An exception thrown inside isTagEnabled is rethrown: as is if it is a RuntimeException,
        // otherwise wrapped in one. Any other reflection failure is logged and returns false.
        if (e is InvocationTargetException) {
            val cause = e.cause
            throw cause as? RuntimeException ?: RuntimeException(cause)
        } else {
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
        }
    }

    return result
}

/**
 * Creates the block as a coroutine that is not started yet, with the iterator as both receiver, so
 * yield calls reach it, and completion. The iterator resumes the block later through nextStep.
 */
fun <T> iterator(block: suspend SequenceScope<T>.() -> Unit): SequenceBuilderIterator<T> {
    val iterator = SequenceBuilderIterator<T>()
    iterator.nextStep = block.createCoroutineUnintercepted(receiver = iterator, completion = iterator)
    return iterator
}

/**
 * Removing the element's own key leaves the empty context. Any other key leaves the element
 * unchanged.
 */
fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext else element

/**
 * Merges context into element with the right side winning. Each element of context first removes
 * any same-key element from the accumulator, then is appended. For example, A plus a context
 * holding B gives B if the keys match, otherwise CombinedContext(A, B).
 */
fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
    if (context === EmptyCoroutineContext) {
        element
    } else {
        context.fold(element as CoroutineContext) { acc, added ->
            val removed = acc.minusKey(added.key)
            if (removed === EmptyCoroutineContext) {
                added
            } else {
                // Keep the interceptor last so it is found quickly
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) {
                    CombinedContext(removed, added)
                } else {
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) {
                        CombinedContext(added, interceptor)
                    } else {
                        CombinedContext(CombinedContext(left, added), interceptor)
                    }
                }
            }
        }
    }

/**
 * Loads certificate sets from a resource array, Base64-decoding each string. If the first entry is
 * a reference, each nonzero reference names a string array forming one set. Otherwise the array
 * itself is one set. An id of 0 or an empty array gives an empty list.
 */
fun readCerts(resources: Resources, id: Int): List<List<ByteArray>> {
    if (id == 0) {
        return Collections.emptyList()
    }
    val array = resources.obtainTypedArray(id)
    try {
        if (array.length() == 0) {
            return Collections.emptyList()
        }
        val result = ArrayList<List<ByteArray>>()
        if (array.getType(0) == TypedValue.TYPE_REFERENCE) {
            // An array of references to certificate string arrays
            for (i in 0 until array.length()) {
                val certsId = array.getResourceId(i, 0)
                if (certsId != 0) {
                    val certs = ArrayList<ByteArray>()
                    for (s in resources.getStringArray(certsId)) {
                        certs.add(Base64.decode(s, 0))
                    }
                    result.add(certs)
                }
            }
        } else {
            val certs = ArrayList<ByteArray>()
            for (s in resources.getStringArray(id)) {
                certs.add(Base64.decode(s, 0))
            }
            result.add(certs)
        }
        return result
    } finally {
        // Recycling in finally returns the typed array on every path, including the early empty
        // return.
        array.recycle()
    }
}

/**
 * Expects to be positioned on a start tag and advances to its matching end tag by counting nested
 * tags. For <a><b/></a>, depth goes 1, 2, 1, 0 and stops at </a>.
 */
@Throws(IOException::class, XmlPullParserException::class)
fun skip(parser: XmlResourceParser) {
    var depth = 1
    while (depth > 0) {
        when (parser.next()) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
        }
    }
}

/**
 * Rethrows the exception held in a Result failure value. Any other value returns normally.
 */
fun throwOnFailure(result: Any?) { if (result is Result.Failure) throw result.exception }

/**
 * Text containing ':' is parsed as IPv6, brackets optional, and printed in compressed hex form.
 * Other text is IDN-converted to ASCII and lowercased, then rejected if empty or if it contains
 * control, non-ASCII or URL delimiter characters. Invalid input gives null.
 */
fun String.toCanonicalHost(): String? {
    if (contains(":")) {
        val address = (if (startsWith("[") && endsWith("]")) {
            decodeIpv6(1, length - 1, this)
        } else {
            decodeIpv6(0, length, this)
        }) ?: return null
        val bytes = address.address
        if (bytes.size == 16) {
            // Find the longest run of zero groups, at least two groups long, to write as "::"
            var longestRunOffset = -1
            var longestRunLength = 0
            var i = 0
            while (i < bytes.size) {
                val runStart = i
                while (i < 16 && bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0) {
                    i += 2
                }
                val runLength = i - runStart
                // Only runs of at least two zero groups (4 bytes) qualify, and the first longest
                // run wins ties. For example 1:0:0:2:0:0:0:3 becomes 1:0:0:2::3.
                if (runLength > longestRunLength && runLength >= 4) {
                    longestRunOffset = runStart
                    longestRunLength = runLength
                }
                i += 2
            }

            val result = Buffer()
            i = 0
            while (i < bytes.size) {
                if (i == longestRunOffset) {
                    result.writeByte(':'.code)
                    i += longestRunLength
                    // A run reaching the end needs a second ':' so the text ends in "::". A run at
                    // the start gets its second colon from the next group's separator, e.g. "::1".
                    if (i == 16) result.writeByte(':'.code)
                } else {
                    if (i > 0) result.writeByte(':'.code)
                    val group = (bytes[i].toInt() and 0xff) shl 8 or (bytes[i + 1].toInt() and 0xff)
                    result.writeHexadecimalUnsignedLong(group.toLong())
                    i += 2
                }
            }
            return result.readString(result.size, Charsets.UTF_8)
        }
        // An IPv4-mapped IPv6 address comes back from getByAddress as 4 bytes and is printed in
        // dotted form.
        if (bytes.size != 4) {
            throw AssertionError("Invalid IPv6 address: '$this'")
        }
        return address.hostAddress
    }

    try {
        // IDN.toASCII throws IllegalArgumentException for invalid names, which is caught below and
        // turned into null.
        val result = IDN.toASCII(this).lowercase(Locale.US)
        if (result.isEmpty()) return null
        for (c in result) {
            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                return null
            }
        }
        return result
    } catch (e: IllegalArgumentException) {
        return null
    }
}

// All descendant elements, depth first
fun all(element: Element): ArrayList<Element> {
    val result = ArrayList<Element>()
    for (child in children(element)) {
        // Each child precedes its own descendants, so the order is pre-order. Every recursion
        // level builds and returns a new list.
        result.addAll(listOf(child) + all(child))
    }
    return result
}

fun url(s: String): HttpUrl {
    val string = if (s.trim().startsWith("http")) s.trim() else "https://${s.trim()}"

    return string.toHttpUrl()
}
