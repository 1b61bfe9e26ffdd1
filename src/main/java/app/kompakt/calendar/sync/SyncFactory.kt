/*
 * Returns a new object on each call, chosen by the classId fixed at construction. The objects are
 * HTTP clients with different timeouts and redirect handling, stores bound to the application
 * instance, Compose state holders, a dotted shader brush, or a map from resource ids to names
 * built after loading English texts. Any id not listed falls to the else branch and gets a fresh
 * empty string state.
 */
package app.kompakt.calendar.sync

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.Shader
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.graphics.ShaderBrush
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.Strings.English
import app.kompakt.calendar.store.Phone
import app.kompakt.calendar.store.Prefs
import java.io.File
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import okhttp3.OkHttpClient

class SyncFactory(private val classId: Int) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        // Redirects are turned off for both plain and TLS hops, so whoever uses this client must
        // follow Location headers itself.
        0 -> OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        1 -> Raws(CalendarApp.instance, "raws.db", null, 1)
        2 -> Prefs(CalendarApp.instance)
        3 -> Phone(CalendarApp.instance)
        4 -> run {
            // Reads the English strings, plurals and arrays straight from the
            // resource files, then maps every R id to its resource name.
            val values = listOf(File("src/main/res/values"), File("app/src/main/res/values"))
                .firstOrNull { it.isDirectory }
            val parser = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            for (file in values?.listFiles { _, n ->
                n.startsWith("strings") && n.endsWith(".xml") } ?: emptyArray()) {
                val nodes = parser.parse(file).documentElement.childNodes
                for (i in 0 until nodes.length) {
                    val node = nodes.item(i) as? Element ?: continue
                    // A name seen in a later file overwrites the earlier entry, and any other tag
                    // is ignored.
                    when (node.tagName) {
                        "string" -> English.strings[node.getAttribute("name")] =
                            English.plain(node.textContent)

                        "plurals" -> English.plurals[node.getAttribute("name")] =
                            node.children()
                                .associate {
                                    // Each plural item is keyed by its quantity attribute, such as
                                    // "one" or "other".
                                    it.getAttribute("quantity") to English.plain(it.textContent)
                                }

                        "string-array" -> English.arrays[node.getAttribute("name")] =
                            node.children().map { English.plain(it.textContent) }
                    }
                }
            }
            // Resource kinds whose R class is missing are skipped.
            val ids = HashMap<Int, String>()
            // Each R class is wrapped separately, so a failure partway through keeps the fields
            // already added.
            for (t in listOf("string", "plurals", "array")) runCatching {
                for (field in Class.forName("app.kompakt.calendar.R\$$t").fields)
                    ids[field.getInt(null)] = field.name
            }
            ids
        }

        // Redirects keep the OkHttp default, so they are followed.
        5 -> OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        6 -> OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        // With neverEqualPolicy, writing an equal string still notifies readers.
        7 -> mutableStateOf("", neverEqualPolicy())
        8 -> Unit
        9 -> Unit
        10 -> mutableStateOf("", neverEqualPolicy())
        11 -> null
        12 -> Unit
        13 -> mutableIntStateOf(0)
        // Sparse black dots repeated every 4 pixels.
        14 -> ShaderBrush(BitmapShader(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply {
            // Only pixels (0,0) and (2,2) are set; the rest stay transparent, so each tile holds
            // two diagonal dots.
            setPixel(0, 0, Color.BLACK); setPixel(2, 2, Color.BLACK) },
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT))
        15 -> Unit
        else -> mutableStateOf("", neverEqualPolicy())
    }
}
