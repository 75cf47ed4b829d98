package com.weldavio.scan.engine

import java.text.Normalizer
import java.util.Locale

/** Text helpers shared by the analyzer, the search and the library. */
object TextNormalizer {

    private val MARKS = Regex("""\p{M}+""")
    private val SPACES = Regex("""\s+""")
    private val ILLEGAL = Regex("""[:*?"<>|\p{Cntrl}]""")
    private val NON_WORD = Regex("""[^\p{L}\p{N}]+""")

    /** Legal forms and filler words that do not tell senders apart. */
    private val LEGAL_WORDS = setOf(
        "gmbh", "ggmbh", "mbh", "ag", "kg", "kgaa", "co", "ohg", "ug", "haftungsbeschraenkt", "ev", "se",
        "gbr", "inc", "ltd", "llc", "plc", "corp",
    )

    /** Words that stay lower case inside a re-cased name. */
    private val SMALL_WORDS = setOf(
        "für", "und", "der", "die", "das", "des", "von", "vor", "am", "an", "im", "in", "ob", "bei", "auf", "zu",
        "zum", "zur", "of", "the", "and", "for",
    )

    /** Lower case, umlauts as ae/oe/ue, ß as ss, other accents dropped; spaces and other characters kept. */
    fun fold(text: String): String {
        val t = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase(Locale.ROOT)
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
        return Normalizer.normalize(t, Normalizer.Form.NFD).replace(MARKS, "")
    }

    /**
     * Display casing: a shouted name ("FINANZAMT MÜNCHEN") gets "Finanzamt München"; words of up to four
     * letters stay as written (AOK, DAK), apart from small words and GmbH. Other names only lose extra spaces.
     */
    fun prettyName(name: String): String {
        val t = name.trim().replace(SPACES, " ")
        val letters = t.filter { it.isLetter() }
        if (letters.isEmpty() || letters.count { it.isUpperCase() } <= letters.length * 0.8) return t
        return t.split(' ').mapIndexed { i, word ->
            val lower = word.lowercase(Locale.ROOT)
            when {
                i > 0 && lower in SMALL_WORDS -> lower
                lower == "gmbh" -> "GmbH"
                else -> word.split('-').joinToString("-") { part ->
                    if (part.count { it.isLetter() } <= 4) part
                    else part.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
                }
            }
        }.joinToString(" ")
    }

    /** [name] made legal as a file or folder name (no path separators, no leading dot); [fallback] when blank. */
    fun safeFileName(name: String, fallback: String): String =
        name.replace('/', '-').replace('\\', '-').replace(ILLEGAL, " ").replace(SPACES, " ")
            .trim(' ', '.').take(100).trim(' ', '.').ifEmpty { fallback }

    /** The comparable core of a sender name: folded letters and digits without legal forms. */
    fun senderKey(name: String): String =
        fold(name).replace(".", "").split(NON_WORD).filter { it !in LEGAL_WORDS }.joinToString("")

    /** 0..1: one minus the edit distance of the sender keys over the longer key; 1 for the same key. */
    fun similarity(a: String, b: String): Double {
        val x = senderKey(a).ifEmpty { fold(a).trim() }
        val y = senderKey(b).ifEmpty { fold(b).trim() }
        if (x == y) return 1.0
        var prev = IntArray(y.length + 1) { it }
        for (i in 1..x.length) {
            val cur = IntArray(y.length + 1)
            cur[0] = i
            for (j in 1..y.length) {
                val cost = if (x[i - 1] == y[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + cost)
            }
            prev = cur
        }
        return 1.0 - prev[y.length].toDouble() / maxOf(x.length, y.length)
    }
}
