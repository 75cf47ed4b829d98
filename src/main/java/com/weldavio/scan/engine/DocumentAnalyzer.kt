/*
 * Turns the OCR pages of one scanned document into an Analysis. Keys come from the joined text of
 * all pages. Title, date and sender candidates come from one main page, and the type comes from
 * the joined text plus the title. Several independent per-line detectors produce sender
 * candidates, which are clustered by name similarity; each cluster's score sums the best score of
 * each source kind. analyze picks the highest cluster, adding a bonus when it resembles a filed
 * sender, and fixed thresholds then choose between a filed sender, a bare detected name or none.
 * No state is kept between calls; the object holds only patterns and tables.
 */
package com.weldavio.scan.engine

import java.util.Calendar
import java.util.Locale
import kotlin.math.min

/**
 * Pulls the likely sender, a document title, the document type, the document
 * date and reference numbers out of the OCR text, using patterns, a list of
 * known institutions and geometry (where on the page a text sits).
 *
 * Sender candidates from institutions, the return-address line, legal-form
 * lines, domains and header text are scored, grouped by name similarity, and
 * the best group (raised when it matches a filed sender) decides. A recognized
 * key that belongs to exactly one filed sender takes precedence.
 */
object DocumentAnalyzer {

    /**
     * The priority affects only which member names a group (lower wins); it never changes a score.
     */
    private enum class Source(val priority: Int) {
        INSTITUTION(0), RETURN_ADDRESS(1), LEGAL_FORM(2), LETTERHEAD(3), DOMAIN(4),
    }

    private data class Candidate(val name: String, val score: Double, val source: Source)

    /**
     * A group is never empty, because it is created with one candidate and only grows, so
     * displayName's first() always has an element.
     */
    private class Group(val candidates: MutableList<Candidate>) {
        /**
         * Only the best candidate per source counts, so repeats from one detector don't stack. For
         * example, INSTITUTION 9.0 and 4.5 plus DOMAIN 3.0 give 9.0 + 3.0 = 12.0.
         */
        val score: Double
            get() = candidates.groupBy { it.source }
                .map { (_, v) -> v.maxOf { it.score } }
                .sum()

        /**
         * The name comes from the most preferred source, even when a lower-priority source scored
         * higher; ties within a source go to the higher score.
         */
        val displayName: String
            get() = candidates.sortedWith(
                compareBy({ it.source.priority }, { -it.score }),
            ).first().name
    }

    /**
     * The keyword may be an alternation; it is wrapped in a non-capturing group between word
     * boundaries. Because of those boundaries, "Stadt" cannot match inside "Stadtverwaltung" and
     * "Agentur für Arbeit" cannot match inside "Bundesagentur für Arbeit".
     */
    private fun inst(
        keyword: String,
        place: PlaceMode,
        canonical: String? = null,
        strength: Double = 9.0,
        caseSensitive: Boolean = false,
    ) = Institution(
        Regex((if (caseSensitive) "" else "(?i)") + "\\b(?:" + keyword + ")\\b"),
        canonical,
        place,
        strength,
    )

    fun analyze(
        pages: List<OcrPage>,
        known: List<KnownSender>,
        blockedKeys: Set<String>,
        now: Long = System.currentTimeMillis(),
    ): Analysis {
        // Pages are separated by a blank line, so text from different pages never runs together on
        // one line.
        val fullText = pages.joinToString("\n\n") { it.fullText }.trim()
        // The main page is the first with at least three lines, else the first page, else
        // OcrPage.EMPTY, so an empty page list still yields a result.
        val mainPage = pages.firstOrNull { it.lines.size >= 3 } ?: pages.firstOrNull() ?: OcrPage.EMPTY

        val keys = extractKeys(fullText)
        val title = extractTitle(mainPage)
        val type = detectType(fullText, title)
        val date = extractDate(mainPage, now)

        val groups = groupCandidates(senderCandidates(mainPage))
        // Blocked keys are ignored for matching but are still reported in Analysis.keys below.
        val usableKeys = keys - blockedKeys

        // A recognized key that belongs to exactly one filed sender decides the sender.
        val byKey: List<List<KnownSender>> = usableKeys.map { k -> known.filter { k in it.keys } }
        // The first key, in set iteration order, whose owner is unique wins. A key shared by
        // several filed senders is ignored rather than guessed.
        val keyMatch = byKey.firstOrNull { it.size == 1 }?.first()

        var bestGroup: Group? = null
        // Candidate scores are all positive, so any group beats the initial 0.0, and bestGroup
        // stays null only when there are no groups at all.
        var bestScore = 0.0
        var bestMatch: KnownSender? = null
        for (group in groups) {
            val match = bestKnownMatch(group, known)
            val score = group.score + (if (match != null) 6.0 else 0.0)
            // The comparison is strictly greater, so on a tie the earlier group wins; groups are
            // ordered by their highest-scoring member.
            if (score > bestScore) {
                bestScore = score
                bestGroup = group
                bestMatch = match
            }
        }
        val detected = bestGroup?.displayName
            ?.let { TextNormalizer.prettyName(it) } ?: ""

        // Worked cases: a domain alone (3.0) plus a known match (6.0) gives 9.0, which is at least
        // 7, so the filed sender is used. A letterhead alone (2.0) stays below 4, so no sender is
        // named. A score between 4 and 7 yields the detected name without an id.
        val (senderId, senderName) = when {
            keyMatch != null -> keyMatch.id to keyMatch.name
            bestGroup == null -> null to ""
            bestMatch != null && bestScore >= 7.0 -> bestMatch.id to bestMatch.name
            bestScore >= 4.0 -> null to detected
            else -> null to ""
        }
        return Analysis(
            matchedSenderId = senderId,
            senderName = senderName,
            detectedSender = if (senderName.isNotEmpty() || senderId != null) detected else "",
            title = title,
            type = type,
            date = date,
            keys = keys,
            text = fullText,
        )
    }

    // ---------------------------------------------------------------------
    // Sender candidates.

    private val SALUTATION = Regex("""^(?i)(herrn?|frau|familie|eheleute|mr\.?|mrs\.?|ms\.?|miss)(\s|$)""")
    /**
     * These are plain substring tests, so words such as "konto" also hit longer words containing
     * them.
     */
    private val PAYMENT_LINE =
        Regex("""(?i)(iban|bic|bankverbindung|kontoverbindung|konto|blz|swift|bank details|empfänger|zahlungsempfänger|steuernummer|\bust\b)""")

    private fun senderCandidates(page: OcrPage): List<Candidate> {
        val out = mutableListOf<Candidate>()
        val lines = page.lines
        // Returning early avoids computing the median and loops over an empty page.
        if (lines.isEmpty()) return out
        val h = page.height
        // Lines in the recipient block are skipped by every detector here and in
        // letterheadCandidates, so the addressee is not taken for the sender.
        val excluded = recipientLines(lines)

        for ((i, line) in lines.withIndex()) {
            if (i in excluded) continue
            val t = line.text
            val rel = line.top / h
            // Institutions in the top 35% keep full strength, the middle drops to half and the
            // footer (below 75%) to 0.45. A Finanzamt line (9.0) halfway down therefore scores
            // 4.5.
            val headerFactor = when {
                rel < 0.35f -> 1.0
                rel > 0.75f -> 0.45
                else -> 0.5
            }
            // Institutions count only on lines without payment details.
            val addressLine = !PAYMENT_LINE.containsMatchIn(t)

            // A return-address line gets a fixed 10.0, which alone clears the 7.0 match threshold
            // in analyze.
            returnAddressSender(t, rel)?.let { out.add(Candidate(it, 10.0, Source.RETURN_ADDRESS)) }
            if (addressLine) institutionMatches(t).forEach { (name, strength) ->
                out.add(Candidate(name, strength * headerFactor, Source.INSTITUTION))
            }
            legalFormName(t)?.let {
                // Legal-form names score highest in the header (7.0), then the footer (6.0), where
                // imprint lines sit; the middle gets only 3.5.
                val f = when { rel < 0.35f -> 7.0; rel > 0.75f -> 6.0; else -> 3.5 }
                out.add(Candidate(it, f, Source.LEGAL_FORM))
            }
            domainName(t)?.let { out.add(Candidate(it, 3.0, Source.DOMAIN)) }
        }

        out.addAll(letterheadCandidates(page, excluded))
        // Candidates whose TextNormalizer.senderKey has fewer than two characters are dropped
        // here, before grouping.
        return out.filter { TextNormalizer.senderKey(it.name).length >= 2 }
    }

    /** Clusters candidates whose names are similar; groups compete on score. */
    private fun groupCandidates(candidates: List<Candidate>): List<Group> {
        val groups = mutableListOf<Group>()
        // Processing from highest score down makes each group's first member its strongest, and
        // orders the groups by it.
        for (c in candidates.sortedByDescending { it.score }) {
            // This is single-link clustering: a candidate joins the first group with any member at
            // 0.85 similarity or more, so a chain of similar names can end up in one group.
            val g = groups.firstOrNull { g -> g.candidates.any { TextNormalizer.similarity(it.name, c.name) >= 0.85 } }
            if (g != null) g.candidates.add(c) else groups.add(Group(mutableListOf(c)))
        }
        return groups
    }

    /** The filed sender whose name or alias is most similar to a name in the group. */
    private fun bestKnownMatch(group: Group, known: List<KnownSender>): KnownSender? {
        var best: KnownSender? = null
        var bestSim = 0.0
        for (sender in known) {
            // Aliases are checked along with the main name, and the best similarity over every
            // sender, candidate and name pair decides. On equal similarity the sender met first
            // keeps the match.
            val names = sender.aliases + sender.name
            for (c in group.candidates) {
                for (name in names) {
                    val sim = TextNormalizer.similarity(c.name, name)
                    if (sim > bestSim) {
                        bestSim = sim
                        best = sender
                    }
                }
            }
        }
        // The 0.86 threshold is slightly stricter than the 0.85 used for grouping.
        return if (bestSim >= 0.86) best else null
    }

    /** The recipient block: a salutation line and up to three lines close below it. */
    private fun recipientLines(lines: List<OcrLine>): Set<Int> {
        val out = mutableSetOf<Int>()
        lines.forEachIndexed { i, line ->
            if (SALUTATION.containsMatchIn(line.text)) {
                // The salutation line itself is always included, since its own top minus its
                // bottom is negative.
                for (j in i..minOf(i + 3, lines.lastIndex)) {
                    // Example: with a salutation 20 high ending at 300, a line starting at 410
                    // (gap 110 < 120) is excluded from candidates, while one at 430 is kept.
                    if (lines[j].top - line.bottom < line.height * 6) out.add(j)
                }
            }
        }
        return out
    }

    /**
     * This matches five digits, not part of a longer number, followed by a capitalised word, such
     * as a postcode and town.
     */
    private val POSTAL_CODE = Regex("""(?<!\d)\d{5}\s+\p{Lu}""")
    /**
     * Dashes and slashes split only when spaced, so hyphenated names such as "Müller-Lüdenscheid"
     * stay whole.
     */
    private val RETURN_SEPARATOR = Regex("""\s*[·•|,;]\s*|\s+[-–—/]\s+""")
    private val STREET = Regex("""(?i)(str\.|straße|strasse|weg\b|platz\b|allee\b|ring\b|gasse\b|damm\b|ufer\b|street|road|avenue)""")

    /** Sender name taken from a return-address line: its first segment. */
    private fun returnAddressSender(text: String, rel: Float): String? {
        // Return-address lines sit in the top 45% and are short; longer lines are treated as body
        // text.
        if (rel > 0.45f || text.length > 140) return null
        val hasAddress = POSTAL_CODE.containsMatchIn(text) || text.contains("postfach", true)
        if (!hasAddress) return null
        // Example: "Beispiel AG · Hauptstr. 5 · 12345 Berlin" splits into three segments, and the
        // first, "Beispiel AG", passes every check below.
        val segs = text.split(RETURN_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }
        if (segs.size < 2) return null
        val first = segs.first()
        if (first.length < 3 || first.count { it.isLetter() } < 3) return null
        // A first segment with a street word or any digit is the address itself, not the name.
        if (STREET.containsMatchIn(first) || first.any { it.isDigit() }) return null
        if (SALUTATION.containsMatchIn(first)) return null
        if (first.contains("postfach", true)) return null
        return first
    }

    /**
     * NONE always uses the bare name, OPTIONAL appends a following place when one is found, and
     * REQUIRED drops the match without a place.
     */
    private enum class PlaceMode { NONE, OPTIONAL, REQUIRED }

    private class Institution(
        val pattern: Regex,
        val canonical: String?,
        val place: PlaceMode,
        val strength: Double,
    )

    // Words that may join the words of a place name.
    private val PLACE_CONNECTORS = setOf("am", "an", "der", "im", "in", "ob", "bei", "vor")

    /**
     * Example: "Frankfurt am Main, Postfach" gives "Frankfurt am Main". "am" is kept because the
     * next token is capitalised, and the comma on "Main," ends the phrase.
     */
    private fun followingPlace(rest: String): String {
        val tokens = rest.trimStart(' ', '\t', '-', '–')
            .split(Regex("""\s+"""))
        val words = mutableListOf<String>()
        for ((i, token) in tokens.withIndex()) {
            // The place is capped at four words.
            if (words.size >= 4) break
            val clean = token.trimEnd(',', '.', ';', ':', ')', '!', '?')
            if (clean.isEmpty()) break
            // A word counts as part of a place only if it is capitalised and holds nothing but
            // letters and hyphens; a lowercase word that is not a connector ends the place.
            if (clean.first().isUpperCase() && clean.all { it.isLetter() || it == '-' }) {
                words += clean
            } else if (clean in PLACE_CONNECTORS && words.isNotEmpty() &&
                i + 1 < tokens.size && tokens[i + 1].firstOrNull()?.isUpperCase() == true
            ) {
                words += clean
            } else break
            if (token != clean) break // phrase ended at this word
        }
        /**
         * A connector can be left last when the loop stops at four words or on the following
         * token, so it is removed here.
         */
        while (words.isNotEmpty() && words.last() in PLACE_CONNECTORS) words.removeAt(words.lastIndex)
        return words.joinToString(" ")
    }

    private fun institutionMatches(text: String): List<Pair<String, Double>> {
        val out = mutableListOf<Pair<String, Double>>()
        for (inst in INSTITUTIONS) {
            // Only the first occurrence per institution is used, but one line can yield several
            // institutions; for example, "Rundfunkbeitrag" and "Beitragsservice" share a canonical
            // name and later fall into one group.
            val m = inst.pattern.find(text) ?: continue
            val place = followingPlace(text.substring(m.range.last + 1))
            // Example: "Die Stadt ist" yields no place because "ist" is lowercase, so the REQUIRED
            // "Stadt" entry is skipped; "Stadt Köln" gives "Stadt Köln".
            if (inst.place == PlaceMode.REQUIRED && place.isEmpty()) continue
            // Without a canonical name, the text as written on the page is used, keeping its
            // casing.
            val base = inst.canonical ?: m.value.trim()
            val name = when {
                inst.place == PlaceMode.NONE || place.isEmpty() -> base
                else -> "$base $place"
            }
            out.add(name to inst.strength)
        }
        return out
    }

    // ---------------------------------------------------------------------
    // Sender: legal form, letterhead, domain.

    private val LEGAL_FORM = Regex("""(?<![\p{L}\d])(GmbH & Co\.? KG|gGmbH|GmbH|GMBH|mbH|AG|KGaA|KG|OHG|UG|e\. ?V\.|SE|GbR|Ltd\.?|Inc\.?|LLC|PLC|plc)(?![\p{L}\d])""")

    private val LEGAL_EXCLUDE =
        Regex("""(?i)(hrb|hra|register|amtsgericht|steuer|\bust\b|sitz|iban|bic|geschäftsführ|vorstand|vorsitz|aufsichtsrat)""")

    private fun legalFormName(text: String): String? {
        val m = LEGAL_FORM.find(text) ?: return null
        // The line is split like a return address, except that slashes do not split, and the
        // segment holding the form is kept.
        val part = text.split(Regex("""\s*[·•|,;]\s*|\s+[-–—]\s+""")).firstOrNull { it.contains(m.value) }
            ?: text
        // Register, tax and board lines name the company only as context and are rejected.
        if (LEGAL_EXCLUDE.containsMatchIn(part)) return null
        var segment = part
        // Text after the last colon is kept, so "Absender: Beispiel Handels GmbH" yields "Beispiel
        // Handels GmbH".
        if (':' in segment) segment = segment.substringAfterLast(':')
        val cut = segment.indexOf(m.value)
        // The name ends right after the form, dropping any trailing text in the segment.
        val name = segment.substring(0, (if (cut >= 0) cut + m.value.length else segment.length)).trim()
        // At least two letters must precede the form, so a bare "AG" or "GmbH" is rejected.
        val letters = name.removeSuffix(m.value).trim().count { it.isLetter() }
        if (letters < 2 || name.length > 60) return null
        if ('@' in name || name.contains("www", true)) return null
        return name
    }

    private val DOMAIN = Regex("""(?i)\b(?:[a-z0-9-]+\.)*?([a-z0-9-]+)\.(?:co\.uk|gov\.uk|org\.uk|de|com|net|org|eu|at|ch|info|io|uk|gov)\b""")

    private val FREE_MAIL = setOf(
        "gmail", "googlemail", "gmx", "web", "t-online", "outlook", "hotmail",
        "yahoo", "icloud", "me", "aol", "freenet", "posteo", "mail", "live",
        "msn", "arcor", "email", "protonmail", "proton", "online",
    )

    private fun domainName(text: String): String? {
        val m = DOMAIN.find(text) ?: return null
        val label = m.groupValues[1].lowercase()
        // Mail-provider domains name the writer's provider, not the sender.
        if (label in FREE_MAIL) return null
        // Parts of up to four characters are taken as acronyms: "abc-versand" becomes "ABC
        // Versand".
        return label.split('-').filter { it.isNotBlank() }
            .joinToString(" ") { w ->
                if (w.length <= 4) w.uppercase(Locale.ROOT)
                else w.replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
    }

    /** Short lines near the top of the page that are set large or sit at the very top. */
    private fun letterheadCandidates(page: OcrPage, excluded: Set<Int>): List<Candidate> {
        val lines = page.lines
        if (lines.isEmpty()) return emptyList()
        // This takes the element at index size/2, the upper median for even counts. It is at least
        // 1 so the ratio below never divides by zero.
        val median = lines.map { it.height }.sorted()[lines.size / 2].coerceAtLeast(1f)
        val h = page.height
        val out = mutableListOf<Candidate>()
        for ((i, line) in lines.withIndex()) {
            if (i in excluded) continue
            val rel = line.top / h
            // Letterheads are sought only in the top 22% of the page.
            if (rel > 0.22f) continue
            val t = line.text.trim()
            // At least 60% of the characters must be letters, which filters out number-heavy lines
            // such as phone or reference lines.
            if (t.length !in 3..45 || t.count { it.isLetter() } < t.length * 0.6) continue
            if (DATE_ANY.containsMatchIn(t) || SUBJECT.containsMatchIn(t) || looksLikeTypeHeading(t)) continue
            val ratio = line.height / median
            when {
                // A line twice the median height scores min(2, 3) + 2.5 = 4.5; the cap keeps
                // large-set lines between 3.8 and 5.5. A normal-size line at the very top (above
                // 8%) gets only 2.0.
                ratio >= 1.3f -> out.add(Candidate(t, min(ratio.toDouble(), 3.0) + 2.5, Source.LETTERHEAD))
                rel < 0.08f -> out.add(Candidate(t, 2.0, Source.LETTERHEAD))
            }
        }
        return out
    }

    // ---------------------------------------------------------------------
    // Document title.

    private val SUBJECT = Regex("""^(?i)(betreff|betr\.?|subject|re|thema|gegenstand|angelegenheit)\s*[:\-]\s*(.+)$""")
    /**
     * GREETING marks salutations and closing phrases; extractTitle skips those lines as titles.
     */
    private val GREETING = Regex("""(?i)^(sehr geehrte|liebe|hallo|dear|mit freundlichen|kind regards|best regards)""")

    private fun looksLikeTypeHeading(text: String): Boolean {
        val t = TextNormalizer.fold(text)
        // Only short lines of up to four space-separated words can be a heading.
        if (t.split(' ').size > 4) return false
        return DocType.entries.any { type ->
            type.keywords.any { kw -> kw.length >= 6 && t.startsWith(kw) }
        }
    }

    private fun extractTitle(page: OcrPage): String {
        val lines = page.lines
        val h = page.height

        // 1. An explicit subject/"Betreff" line.
        for (line in lines) {
            val m = SUBJECT.find(line.text) ?: continue
            val v = m.groupValues[2].trim()
            if (v.length >= 3) return cleanTitle(v)
        }

        // 2. The first line in the body area that contains a document-type keyword.
        for (line in lines) {
            val rel = line.top / h
            // The body area runs from 12% to 70% of the page height, which leaves out the header
            // and footer.
            if (rel < 0.12f || rel > 0.7f) continue
            val t = line.text.trim()
            if (t.length !in 5..80) continue
            if (t.contains('@')) continue
            val words = t.split(Regex("""\s+"""))
            if (words.size > 10) continue
            // A long line ending in a period reads as a sentence, not a heading.
            if (t.endsWith(".") && t.length > 40) continue
            if (SALUTATION.containsMatchIn(t) || GREETING.containsMatchIn(t)) continue
            val folded = TextNormalizer.fold(t)
            // Keywords under six characters are ignored here to avoid matching inside ordinary
            // words.
            if (DocType.entries.any { type -> type.keywords.any { kw -> kw.length >= 6 && folded.contains(kw) } }) {
                return cleanTitle(t)
            }
        }
        return ""
    }

    private fun cleanTitle(raw: String): String {
        // Surrounding quotes, bullets and punctuation are stripped from both ends; inner ones
        // stay.
        var t = raw.trim().trim(':', '-', '–', ',', ';', '.', '"', '„', '“', '”', '*', '·', '•')
        t = t.replace(Regex("""\s+"""), " ")
        // Mostly upper-case text gets pretty-name casing.
        val letters = t.filter { it.isLetter() }
        // Example: "RECHNUNG NR. 123" has only upper-case letters (over the 80% limit) and gets
        // TextNormalizer.prettyName casing.
        if (letters.isNotEmpty() && letters.count { it.isUpperCase() } > letters.length * 0.8) {
            t = TextNormalizer.prettyName(t)
        }
        // The text is cut to 70 characters and trimmed again, in case the cut ends on a space.
        return t.take(70).trim()
    }

    // ---------------------------------------------------------------------
    // Document type.

    private fun detectType(fullText: String, title: String): DocType {
        val text = TextNormalizer.fold(fullText)
        val titleFolded = TextNormalizer.fold(title)
        var best = DocType.LETTER
        var bestScore = 0.0
        for (type in DocType.entries) {
            var score = 0.0
            for (kw in type.keywords) {
                val c = countKeyword(text, kw)
                // Each keyword counts at most three times, and keywords of eight characters or
                // more count double. One such long keyword therefore reaches 2.0 alone, while one
                // short keyword gives only 1.0.
                if (c > 0) score += min(c, 3) * (if (kw.length >= 8) 2.0 else 1.0)
                // A keyword found in the title adds 5.0, enough to decide the type alone.
                if (titleFolded.isNotEmpty() && countKeyword(titleFolded, kw) > 0) score += 5.0
            }
            // The comparison is strictly greater, so on equal scores the type listed first in
            // DocType.entries wins.
            if (score > bestScore) {
                bestScore = score
                best = type
            }
        }
        // A single faint hit is not enough to deviate from "letter".
        return if (bestScore >= 2.0) best else DocType.LETTER
    }

    /**
     * Short keywords need word boundaries to avoid hits inside other words; longer ones match
     * anywhere, including inside compounds. A new Regex is built on each call.
     */
    private fun countKeyword(folded: String, keyword: String): Int =
        if (keyword.length <= 5) {
            Regex("\\b" + Regex.escape(keyword) + "\\b").findAll(folded).count()
        } else {
            Regex(Regex.escape(keyword)).findAll(folded).count()
        }

    // ---------------------------------------------------------------------
    // Document date.

    private val DATE_LABEL = Regex("""(?i)(datum|date|den\s|vom\s|dated)""")
    private val BIRTH = Regex("""(?i)(geb\.|geboren|geburtsdatum|date of birth|born|dob)""")

    /**
     * The lookbehind keeps a match from starting inside a longer number or date; two-digit years
     * are allowed.
     */
    private val NUMERIC_DATE = Regex("""(?<![\d./-])(\d{1,2})[./-]\s?(\d{1,2})[./-]\s?(\d{4}|\d{2})(?!\d)""")
    private val ISO_DATE = Regex("""(?<![\d./-])(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})(?!\d)""")
    private val DAY_MONTH_NAME =
        Regex("""(?i)(?<!\d)(\d{1,2})\.?\s+($MONTH_WORDS)\.?\s+(\d{4})""")
    private val MONTH_NAME_DAY =
        Regex("""(?i)\b($MONTH_WORDS)\.?\s+(\d{1,2}),?\s+(\d{4})""")
    /**
     * DATE_ANY only tests for the presence of a date and is used to exclude letterhead lines; it
     * does not parse.
     */
    private val DATE_ANY = Regex("""(?i)\d{1,2}[./-]\s?\d{1,2}[./-]\s?\d{2,4}|\d{4}[-/.]\d{1,2}[-/.]\d{1,2}|\b($MONTH_WORDS)\b\.?\s+\d""")

    /** All plausible dates on a text line, as epoch millis (noon). */
    private fun parseDates(text: String, maxYear: Int): List<Long> {
        val out = mutableListOf<Long>()
        // Two-digit years are read as 20xx, so "05.03.24" is 2024. Years before 1990 or after
        // maxYear are dropped.
        fun add(day: Int, month: Int, yearRaw: Int) {
            val year = if (yearRaw < 100) 2000 + yearRaw else yearRaw
            if (year !in 1990..maxYear || month !in 1..12 || day !in 1..31) return
            // The Calendar is cleared and set to noon local time, giving one fixed instant for
            // each day.
            out.add(Calendar.getInstance().run {
                clear(); set(year, month - 1, day, 12, 0, 0); timeInMillis
            })
        }
        // The formats are scanned in a fixed order (numeric, ISO, day-month-name, month-name-day),
        // so the first date returned is not necessarily the leftmost one on the line.
        NUMERIC_DATE.findAll(text).forEach { m ->
            val g = m.groupValues
            add(g[1].toInt(), g[2].toInt(), g[3].toInt())
        }
        ISO_DATE.findAll(text).forEach { m ->
            val g = m.groupValues
            add(g[3].toInt(), g[2].toInt(), g[1].toInt())
        }
        DAY_MONTH_NAME.findAll(text).forEach { m ->
            val g = m.groupValues
            monthIndex(g[2])?.let { add(g[1].toInt(), it, g[3].toInt()) }
        }
        MONTH_NAME_DAY.findAll(text).forEach { m ->
            val g = m.groupValues
            monthIndex(g[1])?.let { add(g[2].toInt(), it, g[3].toInt()) }
        }
        return out
    }

    /**
     * The first three folded letters are looked up. MONTHS has keys for German and English
     * spellings, such as "mae" for "Maerz", "mar" for "March" and "jae" for "Jaenner".
     */
    private fun monthIndex(name: String): Int? =
        MONTHS[TextNormalizer.fold(name).let { it.substring(0, minOf(3, it.length)) }]

    /**
     * A labeled line wins, then the page head, then the newest date that is
     * at most 30 days after [now]; without any date, [now] itself.
     */
    private fun extractDate(page: OcrPage, now: Long): Long {
        // Dates more than one calendar year after now are rejected in parseDates.
        val maxYear = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.YEAR) + 1
        val h = page.height
        var labeled: Long? = null
        var head: Long? = null
        val all = mutableListOf<Long>()
        for (line in page.lines) {
            // The birth-date check runs before the label check, so a "Geburtsdatum" line never
            // becomes the labeled date even though it contains "datum".
            if (BIRTH.containsMatchIn(line.text)) continue
            val dates = parseDates(line.text, maxYear)
            if (dates.isEmpty()) continue
            if (labeled == null && DATE_LABEL.containsMatchIn(line.text)) labeled = dates.first()
            // This counts as the head if the line starts in the top 40% of the page; only the
            // first date of the first such line is used.
            if (head == null && line.top / h < 0.4f) head = dates.first()
            all.addAll(dates)
        }
        // Only the fallback is capped at 30 days ahead of now; labeled and head dates are used as
        // found. A due date 75 days ahead is thus skipped here.
        val pastDates = all.filter { it <= now + 30L * 24 * 3600_000 }
        return labeled ?: head ?: pastDates.maxOrNull() ?: now
    }

    // ---------------------------------------------------------------------
    // Recognized keys (customer / tax / case / policy numbers).

    private val KEY_LABEL = Regex(
        "(?i)(steuernummer|st\\.?-?nr\\.?|kundennummer|kunden-?nr\\.?|kd\\.?-?nr\\.?|" +
            "vertragsnummer|vertrags-?nr\\.?|versicherungsscheinnummer|" +
            "versicherungsschein-?nr\\.?|policennummer|aktenzeichen|gesch[äa]ftszeichen|" +
            "kassenzeichen|mitgliedsnummer|mitglieds-?nr\\.?|bg-?nummer|beitragsnummer|" +
            "unser zeichen|customer\\s*(?:no\\.?|number|id)|account\\s*(?:no\\.?|number)|" +
            "policy\\s*(?:no\\.?|number)|reference\\s*(?:no\\.?|number))" +
            "\\s*[:.#]?\\s*([A-Z0-9][A-Z0-9/.\\-]*(?: [0-9][0-9/.\\-]*)*)",
    )

    private fun extractKeys(text: String): Set<String> =
        KEY_LABEL.findAll(text).mapNotNull { m ->
            val value = m.groupValues[2].uppercase(Locale.ROOT).replace(Regex("""[\s/.\-]"""), "")
            // A key must have 5 to 20 characters and at least three digits, which rejects words
            // caught after a label.
            if (value.length in 5..20 && value.count { it.isDigit() } >= 3) value else null
        }.toSet()

    // ---------------------------------------------------------------------
    // Month names and the institution list.

    private const val MONTH_WORDS =
        "Januar|Jänner|Februar|März|Maerz|April|Mai|Juni|Juli|August|September|" +
            "Oktober|November|Dezember|January|February|March|May|June|July|October|" +
            "December|Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sep|Sept|Okt|Oct|Nov|Dez|Dec"

    /**
     * Keys are the first three letters of the folded month name, as looked up by monthIndex.
     */
    private val MONTHS = mapOf(
        "jan" to 1, "jae" to 1, "feb" to 2, "mae" to 3, "mar" to 3, "apr" to 4,
        "mai" to 5, "may" to 5, "jun" to 6, "jul" to 7, "aug" to 8, "sep" to 9,
        "okt" to 10, "oct" to 10, "nov" to 11, "dez" to 12, "dec" to 12,
    )

    /**
     * Entries without a canonical name keep the matched wording. The default strength is 9.0;
     * banks and payment services get 6.0.
     */
    private val INSTITUTIONS: List<Institution> = listOf(
        inst("Finanzamt", PlaceMode.OPTIONAL),
        inst("Bundeszentralamt für Steuern", PlaceMode.NONE, canonical = "Bundeszentralamt für Steuern"),
        inst("Familienkasse", PlaceMode.OPTIONAL),
        inst("Agentur für Arbeit", PlaceMode.OPTIONAL),
        inst("Bundesagentur für Arbeit", PlaceMode.NONE, canonical = "Bundesagentur für Arbeit"),
        inst("Jobcenter", PlaceMode.OPTIONAL),
        inst("Deutsche Rentenversicherung", PlaceMode.OPTIONAL),
        inst("Stadtverwaltung", PlaceMode.REQUIRED),
        inst("Stadt", PlaceMode.REQUIRED, strength = 7.0),
        inst("Gemeinde", PlaceMode.REQUIRED, strength = 7.0),
        inst("Landkreis", PlaceMode.REQUIRED, strength = 7.5),
        inst("Landratsamt", PlaceMode.OPTIONAL),
        inst("Kreisverwaltung", PlaceMode.OPTIONAL),
        inst("Bezirksamt", PlaceMode.OPTIONAL),
        inst("Bürgeramt", PlaceMode.OPTIONAL),
        inst("Standesamt", PlaceMode.OPTIONAL),
        inst("Ausländerbehörde", PlaceMode.OPTIONAL),
        inst("Wohngeldstelle", PlaceMode.OPTIONAL),
        inst("Elterngeldstelle", PlaceMode.OPTIONAL),
        inst("Zulassungsstelle", PlaceMode.OPTIONAL),
        inst("Amtsgericht", PlaceMode.REQUIRED),
        inst("Landgericht", PlaceMode.REQUIRED),
        inst("Sozialgericht", PlaceMode.REQUIRED),
        inst("Arbeitsgericht", PlaceMode.REQUIRED),
        inst("Verwaltungsgericht", PlaceMode.REQUIRED),
        inst("Polizeidirektion", PlaceMode.OPTIONAL),
        inst("Polizeiinspektion", PlaceMode.OPTIONAL),
        inst("Stadtwerke", PlaceMode.OPTIONAL),
        inst("Universität", PlaceMode.OPTIONAL, strength = 7.0),
        inst("Hochschule", PlaceMode.OPTIONAL, strength = 7.0),
        inst("Klinikum", PlaceMode.OPTIONAL, strength = 7.0),
        inst("IHK", PlaceMode.OPTIONAL, caseSensitive = true),
        inst("Handwerkskammer", PlaceMode.OPTIONAL),
        inst("Beitragsservice", PlaceMode.NONE, canonical = "ARD ZDF Deutschlandradio Beitragsservice"),
        inst("Rundfunkbeitrag", PlaceMode.NONE, canonical = "ARD ZDF Deutschlandradio Beitragsservice", strength = 6.0),
        inst("AOK", PlaceMode.OPTIONAL, caseSensitive = true),
        inst("Techniker Krankenkasse", PlaceMode.NONE, canonical = "Techniker Krankenkasse"),
        inst("BARMER", PlaceMode.NONE, canonical = "BARMER"),
        inst("DAK(?:-Gesundheit)?", PlaceMode.NONE, canonical = "DAK-Gesundheit", caseSensitive = true),
        inst("IKK(?: classic)?", PlaceMode.NONE, canonical = "IKK classic", caseSensitive = true),
        inst("KKH", PlaceMode.NONE, canonical = "KKH Kaufmännische Krankenkasse", caseSensitive = true),
        inst("hkk", PlaceMode.NONE, canonical = "hkk Krankenkasse"),
        inst("Knappschaft", PlaceMode.NONE, canonical = "Knappschaft"),
        inst("Allianz", PlaceMode.NONE, canonical = "Allianz"),
        inst("HUK-COBURG", PlaceMode.NONE, canonical = "HUK-COBURG"),
        inst("ERGO", PlaceMode.NONE, canonical = "ERGO", caseSensitive = true),
        inst("AXA", PlaceMode.NONE, canonical = "AXA", caseSensitive = true),
        inst("Generali", PlaceMode.NONE, canonical = "Generali"),
        inst("DEVK", PlaceMode.NONE, canonical = "DEVK", caseSensitive = true),
        inst("R\\+V", PlaceMode.NONE, canonical = "R+V Versicherung", caseSensitive = true),
        inst("ADAC", PlaceMode.NONE, canonical = "ADAC", caseSensitive = true),
        inst("Sparkasse", PlaceMode.OPTIONAL, strength = 6.0),
        inst("Volksbank", PlaceMode.OPTIONAL, strength = 6.0),
        inst("Commerzbank", PlaceMode.NONE, canonical = "Commerzbank", strength = 6.0),
        inst("Deutsche Bank", PlaceMode.NONE, canonical = "Deutsche Bank", strength = 6.0),
        inst("Postbank", PlaceMode.NONE, canonical = "Postbank", strength = 6.0),
        inst("ING", PlaceMode.NONE, canonical = "ING", strength = 6.0, caseSensitive = true),
        inst("DKB", PlaceMode.NONE, canonical = "DKB", strength = 6.0, caseSensitive = true),
        inst("comdirect", PlaceMode.NONE, canonical = "comdirect", strength = 6.0),
        inst("N26", PlaceMode.NONE, canonical = "N26", strength = 6.0, caseSensitive = true),
        inst("SCHUFA", PlaceMode.NONE, canonical = "SCHUFA"),
        inst("Telekom", PlaceMode.NONE, canonical = "Telekom"),
        inst("Vodafone", PlaceMode.NONE, canonical = "Vodafone"),
        inst("Telefónica|Telefonica", PlaceMode.NONE, canonical = "O2 Telefónica"),
        inst("1&1", PlaceMode.NONE, canonical = "1&1", caseSensitive = true),
        inst("O2", PlaceMode.NONE, canonical = "O2 Telefónica", caseSensitive = true),
        inst("Vattenfall", PlaceMode.NONE, canonical = "Vattenfall"),
        inst("E\\.ON", PlaceMode.NONE, canonical = "E.ON", caseSensitive = true),
        inst("EnBW", PlaceMode.NONE, canonical = "EnBW", caseSensitive = true),
        inst("Deutsche Post", PlaceMode.NONE, canonical = "Deutsche Post"),
        inst("DHL", PlaceMode.NONE, canonical = "DHL", strength = 6.0, caseSensitive = true),
        inst("Deutsche Bahn", PlaceMode.NONE, canonical = "Deutsche Bahn"),
        inst("Amazon", PlaceMode.NONE, canonical = "Amazon", strength = 7.0),
        inst("PayPal", PlaceMode.NONE, canonical = "PayPal", strength = 6.0),
        inst("Klarna", PlaceMode.NONE, canonical = "Klarna", strength = 6.0),
        inst("HM Revenue & Customs|HMRC", PlaceMode.NONE, canonical = "HM Revenue & Customs"),
        inst("Internal Revenue Service", PlaceMode.NONE, canonical = "Internal Revenue Service"),
        inst("NHS", PlaceMode.OPTIONAL, strength = 7.0, caseSensitive = true),
        inst("DVLA", PlaceMode.NONE, canonical = "DVLA", caseSensitive = true),
    )
}
