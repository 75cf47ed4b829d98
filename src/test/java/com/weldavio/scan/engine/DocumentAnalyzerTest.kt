/*
 * Unit tests of DocumentAnalyzer.analyze on synthetic OCR pages with no images. Each line is
 * placed by its top edge, is 20 px tall and starts at x = 100 with 10 px per character. The tests
 * check sender detection, matching against known senders and blocked keys, date choice, and title
 * and type.
 */
package com.weldavio.scan.engine

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DocumentAnalyzerTest {

    /** A page of 1000 x 1400 pixels with lines at the given tops. */
    private fun page(vararg lines: Pair<Int, String>) =
        OcrPage(lines.map { (top, t) -> OcrLine(t, top, top + 20, 100, 100 + 10 * t.length) }, 1000, 1400)

    /**
     * A single page is wrapped in a list; by default there are no known senders and no blocked
     * keys.
     */
    private fun analyze(page: OcrPage, known: List<KnownSender> = emptyList(), blocked: Set<String> = emptySet()) =
        DocumentAnalyzer.analyze(listOf(page), known, blocked)

    /**
     * clear() zeroes every field, and the month is made zero-based, so a date only matches if the
     * analyzer stamps dates at local noon with no seconds.
     */
    private fun day(y: Int, m: Int, d: Int) =
        Calendar.getInstance().run { clear(); set(y, m - 1, d, 12, 0, 0); timeInMillis }

    /**
     * A salutation and opening sentence lower on the page, so each head line is tested above
     * ordinary body text.
     */
    private val body = arrayOf(500 to "Sehr geehrte Damen und Herren,", 540 to "wir danken für Ihr Schreiben.")

    @Test
    fun sendersFromInstitutionLegalFormAndReturnAddress() {
        // The sender is cut at the comma, leaving the department out.
        val city = analyze(page(100 to "Stadt Frankfurt am Main, Ordnungsamt", *body))
        assertEquals("Stadt Frankfurt am Main", city.senderName)
        // The sender is cut at the vertical bar, leaving out the street.
        val company = analyze(page(90 to "Augusta Industrie GmbH | Sonnenweg 3", *body))
        assertEquals("Augusta Industrie GmbH", company.senderName)
        // On a return-address line the first dot-separated part is taken as the sender.
        val ret = analyze(page(300 to "Acme Versand · Postfach 12 34 · 10115 Berlin", *body))
        assertEquals("Acme Versand" to "Acme Versand", ret.senderName to ret.detectedSender)
        // A company in the recipient block is the addressee, not the sender.
        val recipient = page(330 to "Herrn Max Mustermann", 360 to "Weber Bau GmbH", 390 to "Hauptstr. 1", *body)
        assertEquals("", analyze(recipient).senderName)
    }

    @Test
    fun knownSendersByKeyAndByName() {
        val known = listOf(
            KnownSender("k1", "Muster Energie", emptySet(), setOf("4711000")),
            KnownSender("k2", "Stadtwerke Musterstadt", emptySet(), emptySet()),
        )
        // "47 11 000" matches the known key "4711000" once spaces are ignored, so the known
        // sender's id, name and key win over the company in the head.
        val byKey = page(90 to "Other Trading GmbH", 600 to "Kundennummer: 47 11 000", *body)
        val a = analyze(byKey, known)
        assertEquals(Triple("k1", "Muster Energie", setOf("4711000")), Triple(a.matchedSenderId, a.senderName, a.keys))
        // A blocked key decides nothing: the page's own sender wins.
        val b = analyze(byKey, known, blocked = setOf("4711000"))
        assertNull(b.matchedSenderId)
        assertEquals("Other Trading GmbH", b.senderName)
        // The all-caps name with a legal form still matches k2; senderName takes the known
        // spelling, while detectedSender keeps the page's name in mixed case.
        val byName = analyze(page(40 to "STADTWERKE MUSTERSTADT GMBH", *body), known)
        assertEquals("k2", byName.matchedSenderId)
        assertEquals("Stadtwerke Musterstadt", byName.senderName)
        assertEquals("Stadtwerke Musterstadt GmbH", byName.detectedSender)
    }

    @Test
    fun labeledDateBeatsHeadDateAndBirthDatesAreSkipped() {
        // The birth date is skipped and the dated head line is chosen over the payment deadline,
        // giving 12 January 2024.
        val lines = arrayOf(60 to "geb. 14.07.1995", 100 to "Berlin, 12.01.2024", 700 to "zahlbar bis 30.01.2024")
        assertEquals(day(2024, 1, 12), analyze(page(*lines, *body)).date)
        // A "Datum:" label wins even at the bottom of the page, and a written-out month name is
        // read as well.
        assertEquals(day(2024, 3, 5), analyze(page(*lines, 900 to "Datum: 5. März 2024")).date)
    }

    @Test
    fun titleAndTypeFromSubjectLineOrTypeHeading() {
        // The subject label is dropped, the capitals are lowered except the first word's, the
        // trailing period goes, and the type is REMINDER.
        val a = analyze(page(400 to "Betreff: LETZTE MAHNUNG ZUR RECHNUNG 2024-117.", *body))
        assertEquals("Letzte Mahnung zur Rechnung 2024-117" to DocType.REMINDER, a.title to a.type)
        // With no subject label, the type heading itself becomes the title.
        val b = analyze(page(400 to "Kündigungsbestätigung Ihres Vertrags", *body))
        assertEquals("Kündigungsbestätigung Ihres Vertrags" to DocType.TERMINATION, b.title to b.type)
    }
}
