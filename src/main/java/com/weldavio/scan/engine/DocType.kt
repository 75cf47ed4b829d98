/*
 * Defines document categories, each pairing a string resource label, an English name and a list of
 * lowercase keywords with umlauts written as two letters, such as ue. LETTER has no keywords, and
 * fromName returns it when a stored name can't be resolved.
 */
package com.weldavio.scan.engine

import com.weldavio.scan.R

/**
 * Document categories, from invoices and contracts to official notices and
 * letters.
 */
enum class DocType(val label: Int, val englishName: String, val keywords: List<String>) {
    /**
     * The keyword rechnung also appears inside STATEMENT's abrechnung and PAYSLIP's
     * lohnabrechnung, so any substring test would also hit INVOICE for those texts.
     */
    INVOICE(
        R.string.type_invoice, "Invoice",
        listOf("rechnung", "rechnungsnummer", "rechnungsbetrag", "invoice", "bill",
            "faktura", "gesamtbetrag", "zahlbar bis", "amount due")
    ),
    REMINDER(
        R.string.type_reminder, "Payment reminder",
        listOf("mahnung", "zahlungserinnerung", "letzte mahnung", "reminder", "overdue",
            "past due", "mahngebuehr", "inkasso")
    ),
    NOTICE(
        R.string.type_notice, "Official notice",
        listOf("bescheid", "steuerbescheid", "bewilligungsbescheid",
            "aenderungsbescheid", "festsetzung", "rechtsbehelfsbelehrung", "widerspruch", "notice of assessment",
            "decision")
    ),
    CONTRACT(
        R.string.type_contract, "Contract",
        listOf("vertrag", "vertragsbedingungen", "vereinbarung", "contract", "agreement",
            "mietvertrag", "arbeitsvertrag")
    ),
    TERMINATION(
        R.string.type_termination, "Termination",
        listOf("kuendigung", "kuendigungsbestaetigung", "termination", "cancellation",
            "vertragsende")
    ),
    /**
     * STATEMENT and PAYSLIP both list words ending in abrechnung, so one text can contain keywords
     * of both categories.
     */
    STATEMENT(
        R.string.type_statement, "Statement",
        listOf("kontoauszug", "abrechnung", "jahresabrechnung", "nebenkostenabrechnung",
            "statement", "account statement", "saldo")
    ),
    PAYSLIP(
        R.string.type_payslip, "Payslip",
        listOf("lohnabrechnung", "gehaltsabrechnung", "entgeltabrechnung",
            "verdienstabrechnung", "payslip", "pay slip", "salary statement", "brutto", "netto")
    ),
    INSURANCE(
        R.string.type_insurance, "Insurance",
        listOf("versicherungsschein", "versicherungspolice", "police",
            "versicherungsnehmer", "beitrag", "insurance", "policy", "deckung")
    ),
    APPOINTMENT(
        R.string.type_appointment, "Appointment",
        listOf("einladung", "termin", "vorladung", "appointment", "invitation",
            "meeting", "erscheinen")
    ),
    CERTIFICATE(
        R.string.type_certificate, "Certificate",
        listOf("bescheinigung", "zeugnis", "nachweis", "zertifikat", "certificate",
            "urkunde", "bestaetigung ueber")
    ),
    /**
     * The keyword form is contained in formular, which is listed beside it, and in unrelated words
     * such as information.
     */
    APPLICATION(
        R.string.type_application, "Application",
        listOf("antrag", "antragsformular", "application", "formular", "form")
    ),
    /**
     * Short keywords such as bon are contained in many unrelated words, for example bonus.
     */
    RECEIPT(
        R.string.type_receipt, "Receipt",
        listOf("quittung", "kassenbon", "kassenbeleg", "beleg", "receipt", "bon", "mwst",
            "summe eur")
    ),
    /**
     * Bestaetigung also occurs inside TERMINATION's kuendigungsbestaetigung and CERTIFICATE's
     * bestaetigung ueber.
     */
    CONFIRMATION(
        R.string.type_confirmation, "Confirmation",
        listOf("bestaetigung", "auftragsbestaetigung", "eingangsbestaetigung",
            "confirmation", "booking", "buchungsbestaetigung")
    ),
    OFFER(
        R.string.type_offer, "Offer",
        listOf("angebot", "kostenvoranschlag", "offer", "quotation", "quote")
    ),
    MEDICAL(
        R.string.type_medical, "Medical",
        listOf("arztbrief", "befund", "diagnose", "rezept", "praxis", "patient",
            "ueberweisung zum", "medical", "prescription")
    ),
    LETTER(R.string.type_letter, "Letter", emptyList());

    companion object {
        /**
         * Matches the exact, case-sensitive enum name: fromName("INVOICE") gives INVOICE, while
         * fromName("invoice"), an unknown name or null gives LETTER.
         */
        fun fromName(name: String?): DocType =
            entries.firstOrNull { it.name == name } ?: LETTER
    }
}
