package app.kompakt.calendar.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The page the coffee screen leads to. */
const val COFFEE = "https://example.org/coffee"

/** The documents the About screen lists: a title and the string resources of its blocks, in order. */
enum class Document(val label: Int, internal val parts: List<Pair<(String) -> Doc.Block, Int>>) {
    Places(R.string.settings_places, listOf(Doc.Block::Para to R.string.places_note_1, Doc.Block::Para to R.string.places_note_2)),
    Links(R.string.tour_link_h, listOf(
        Doc.Block::Heading to R.string.q_google_h, Doc.Block::Para to R.string.q_google_b, Doc.Block::Note to R.string.q_google_path,
        Doc.Block::Heading to R.string.q_applecal_h, Doc.Block::Para to R.string.q_applecal_b,
        Doc.Block::Heading to R.string.q_protoncal_h, Doc.Block::Para to R.string.q_protoncal_b,
        Doc.Block::Heading to R.string.q_outlook_h, Doc.Block::Para to R.string.q_outlook_b,
    )),
}

/** The app, its makers, one row per document, the coffee page and the credits. */
@Composable
fun AboutScreen(nav: Nav) {
    val context = LocalContext.current
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.about), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item(content = ComposableSingletonsAboutKt.lambda_1)
            item { Fact(stringResource(R.string.about_version), version) }
            item(content = ComposableSingletonsAboutKt.lambda_2)
            item(content = ComposableSingletonsAboutKt.lambda_3)
            item(content = ComposableSingletonsAboutKt.lambda_4)
            // Rows follow Document.entries order and are keyed by name, so names must stay unique.
            for (document in Document.entries) item(document.name) {
                ListRow(stringResource(document.label), chevron = true) { nav.open(Screen.Document(document)) }
            }
            item { ListRow(stringResource(R.string.coffee_open), chevron = true) { nav.open(Screen.Coffee) } }
            item(content = ComposableSingletonsAboutKt.lambda_5)
        }
    }
}

/** One document, block by block. */
@Composable
fun DocumentScreen(doc: Document, onBack: () -> Unit) {
    // Every text may name the app as its first argument.
    val app = stringResource(R.string.store_name)
    val blocks = doc.parts.map { (block, id) -> block(stringResource(id, app)) }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(doc.label), back = onBack)
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Block keys follow list position ("b0", "b1", ...).
            blocks.forEachIndexed { i, block -> item("b$i", block is Doc.Block.Heading) { DocBlock(block) } }
        }
    }
}

@Composable
internal fun DocBlock(block: Doc.Block) {
    when (block) {
        is Doc.Block.Heading -> Heading(block.text)
        is Doc.Block.Para -> Note(block.text)
        is Doc.Block.Bullet -> Note("•  " + block.text)
        is Doc.Block.Note -> Quiet(block.text)
    }
}

/** Why, the page's address as a QR code, and a button that opens it in a browser. */
@Composable
fun CoffeeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Set when no browser took the address.
    val noBrowser = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.coffee_open), back = onBack)
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("why", content = ComposableSingletonsAboutKt.lambda_6)
            item("code", content = ComposableSingletonsAboutKt.lambda_7)
            item("open") {
                // Column holding the open button and a status line below it
                Column(Modifier.fillMaxWidth().padding(12.dp, 16.dp, 12.dp, 0.dp)) {
                    BigButton(stringResource(R.string.coffee_open)) {
                        noBrowser.value = try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(COFFEE))); false
                        } catch (_: ActivityNotFoundException) { true }
                    }
                    StatusLine(if (noBrowser.value) stringResource(R.string.coffee_no_browser) else "")
                }
            }
        }
    }
}

/** [COFFEE] as a QR code, one square per module. */
@Composable
internal fun QrCode(modifier: Modifier) {
    // Size 0 gives the smallest matrix, with its quiet zone.
    val bits = remember { QRCodeWriter().encode(COFFEE, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.size(200.dp).semantics { contentDescription = COFFEE }) {
        val cell = size.width / bits.width
        for (y in 0 until bits.height) for (x in 0 until bits.width) {
            if (bits[x, y]) drawRect(Ink, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
