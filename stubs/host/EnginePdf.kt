/*
 * Stand-in for the PDF functions of the native engine: stubs/native/engine.c hands each call on
 * to the method of the same name here, which does the work with Apache PDFBox. Page boxes are in
 * fractions of the page, from its top left. Form values and stamps are written into a new whole
 * file, not appended to the old one as an update.
 */
package top.drarivan.carbonoffice.host

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each method opens the PDF at its path through read, which closes the document when the block
 * ends, also on an early return@read. The page queries give "" or an empty JSON array when the
 * page index is outside the document; otherwise they give JSON text built with org.json, with
 * boxes as x, y, w and h fractions of the page. The writing methods save to outPath and answer 1,
 * or answer 0 without saving when the form is missing, a named field is absent or an entry is not
 * a stamp, so values set before that point are lost. Decryption answers with a status string
 * instead of a number.
 */
object EnginePdf {
    private fun <T> read(path: String, block: (PDDocument) -> T): T = Loader.loadPDF(File(path)).use(block)

    /** Left, top, width, height of [rect] as fractions of [page]'s crop box. */
    private fun fractions(page: PDPage, rect: PDRectangle): JSONObject {
        val box = page.cropBox
        return JSONObject()
            .put("x", ((rect.lowerLeftX - box.lowerLeftX) / box.width).toDouble())
            .put("y", ((box.upperRightY - rect.upperRightY) / box.height).toDouble())
            .put("w", (rect.width / box.width).toDouble())
            .put("h", (rect.height / box.height).toDouble())
    }

    /** The stripper, set to read page [page] alone. */
    private fun <T : PDFTextStripper> T.onPage(page: Int): T = apply {
        startPage = page + 1
        endPage = page + 1
    }

    @JvmStatic
    fun nativePdfPageText(path: String, pageIndex: Int): String = read(path) { doc ->
        if (pageIndex !in 0 until doc.numberOfPages) "" else PDFTextStripper().onPage(pageIndex).getText(doc)
    }

    @JvmStatic
    fun nativePdfPageWordBoxesJson(path: String, pageIndex: Int): String = read(path) { doc ->
        val words = JSONArray()
        if (pageIndex in 0 until doc.numberOfPages) {
            val collector = object : PDFTextStripper() {
                override fun writeString(text: String, positions: List<TextPosition>) {
                    val word = ArrayList<TextPosition>()
                    for (position in positions + listOf<TextPosition?>(null)) {
                        if (position != null && position.unicode.isNotBlank()) {
                            word.add(position)
                            continue
                        }
                        if (word.isEmpty()) continue
                        val first = word.first()
                        val size = word.maxOf { it.fontSizeInPt }
                        val top = first.yDirAdj - size
                        words.put(JSONObject()
                            .put("text", word.joinToString("") { it.unicode })
                            .put("x", (first.xDirAdj / first.pageWidth).toDouble())
                            .put("y", (top / first.pageHeight).toDouble())
                            .put("w", ((word.last().xDirAdj + word.last().widthDirAdj - first.xDirAdj) / first.pageWidth).toDouble())
                            .put("h", (size * 1.2f / first.pageHeight).toDouble())
                            .put("size", size.toDouble()))
                        word.clear()
                    }
                }
            }
            collector.onPage(pageIndex).getText(doc)
        }
        words.toString()
    }

    @JvmStatic
    fun nativePdfPageLinksJson(path: String, pageIndex: Int): String = read(path) { doc ->
        val links = JSONArray()
        if (pageIndex in 0 until doc.numberOfPages) {
            val page = doc.getPage(pageIndex)
            for (link in page.annotations.filterIsInstance<PDAnnotationLink>()) {
                val action = link.action
                val destination = link.destination ?: (action as? PDActionGoTo)?.destination
                val target = (destination as? PDPageDestination)?.let { d -> d.page?.let { doc.pages.indexOf(it) } ?: d.pageNumber }
                val url = (action as? PDActionURI)?.uri.orEmpty()
                if (url.isEmpty() && (target == null || target < 0)) continue
                links.put(fractions(page, link.rectangle).put("url", url).put("targetPage", target ?: -1))
            }
        }
        links.toString()
    }

    @JvmStatic
    fun nativePdfAcroFormFieldsJson(path: String): String = read(path) { doc ->
        val fields = JSONArray()
        for (field in doc.documentCatalog.acroForm?.fieldTree ?: emptyList()) {
            if (field !is PDTerminalField) continue
            for (widget in field.widgets) {
                val page = widget.page ?: doc.pages.firstOrNull { p -> p.annotations.any { it.cosObject == widget.cosObject } } ?: continue
                val json = fractions(page, widget.rectangle)
                    .put("name", field.fullyQualifiedName)
                    .put("type", when (field) { is PDCheckBox -> "checkbox"; is PDChoice -> "choice"; else -> "text" })
                    .put("page", doc.pages.indexOf(page))
                    .put("value", when (field) {
                        is PDCheckBox -> if (field.isChecked) "Yes" else "Off"
                        is PDChoice -> field.value.firstOrNull()?.let { field.optionsDisplayValues.getOrNull(field.optionsExportValues.indexOf(it)) ?: it }.orEmpty()
                        else -> field.valueAsString
                    })
                if (field is PDChoice) json.put("options", JSONArray(field.optionsDisplayValues))
                fields.put(json)
            }
        }
        fields.toString()
    }

    /** Sets the named fields to the values of [valuesJson]; 0 when one of them is not in the form. */
    @JvmStatic
    fun nativePdfFillAcroFormIncremental(inPath: String, outPath: String, valuesJson: String): Int = read(inPath) { doc ->
        val form = doc.documentCatalog.acroForm ?: return@read 0
        val values = JSONObject(valuesJson)
        for (name in values.keys()) {
            val value = values.getString(name)
            when (val field = form.getField(name)) {
                null -> return@read 0
                is PDCheckBox -> if (value == "Off") field.unCheck() else field.check()
                else -> field.setValue(value)
            }
        }
        doc.save(File(outPath))
        1
    }

    /** Adds the stamps of [annotsJson] ({type: "stamp", page, x, y, text}), each centred on its point. */
    @JvmStatic
    fun nativePdfAppendAnnotationsIncremental(inPath: String, outPath: String, annotsJson: String): Int = read(inPath) { doc ->
        val annotations = JSONArray(annotsJson)
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        for (i in 0 until annotations.length()) {
            val item = annotations.getJSONObject(i)
            if (item.optString("type") != "stamp") return@read 0
            val page = doc.getPage(item.getInt("page"))
            val box = page.cropBox
            val text = item.optString("text")
            val width = font.getStringWidth(text) / 1000f * 18f + 24f
            val height = 34f
            val x = box.lowerLeftX + item.getDouble("x").toFloat() * box.width - width / 2
            val y = box.upperRightY - item.getDouble("y").toFloat() * box.height - height / 2
            val look = PDAppearanceStream(doc).apply {
                bBox = PDRectangle(width, height)
                resources = PDResources()
            }
            PDPageContentStream(doc, look).use {
                it.setStrokingColor(0.8f, 0.1f, 0.1f)
                it.setLineWidth(3f)
                it.addRect(1.5f, 1.5f, width - 3f, height - 3f)
                it.stroke()
                it.beginText()
                it.setNonStrokingColor(0.8f, 0.1f, 0.1f)
                it.setFont(font, 18f)
                it.newLineAtOffset(12f, 11f)
                it.showText(text)
                it.endText()
            }
            val stamp = PDAnnotationRubberStamp().apply {
                rectangle = PDRectangle(x, y, width, height)
                contents = text
                isPrinted = true
                appearance = PDAppearanceDictionary().apply { setNormalAppearance(look) }
            }
            page.annotations = page.annotations + stamp
        }
        doc.save(File(outPath))
        1
    }

    @JvmStatic
    fun nativePdfEncryptFile(inPath: String, outPath: String, userPass: String, ownerPass: String): Int = read(inPath) { doc ->
        doc.protect(StandardProtectionPolicy(ownerPass, userPass, AccessPermission()).apply { encryptionKeyLength = 256 })
        doc.save(File(outPath))
        1
    }

    /** "OK" with an unprotected copy in [outPath], "WRONG_PASSWORD", or "ERR:" and the reason. */
    @JvmStatic
    fun nativeDecryptDocument(inPath: String, outPath: String, password: String): String = try {
        Loader.loadPDF(File(inPath), password).use { doc ->
            doc.isAllSecurityToBeRemoved = true
            doc.save(File(outPath))
        }
        "OK"
    } catch (_: InvalidPasswordException) {
        "WRONG_PASSWORD"
    } catch (e: Exception) {
        "ERR:${e.message}"
    }
}
