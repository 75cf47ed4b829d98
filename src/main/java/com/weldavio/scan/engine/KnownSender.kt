/*
 * Holds a sender's id and display name plus its alias and key sets.
 */
package com.weldavio.scan.engine

data class KnownSender(val id: String, val name: String, val aliases: Set<String>, val keys: Set<String>)
