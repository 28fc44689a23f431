package com.allalin.pdflibrary.models

/**
 * A page that holds the searched text, with the text around its first match.
 */
class TWXPdfSearchItem(val pageNumber: Int, val text: String) {
    override fun toString(): String = "${pageNumber + 1}: $text"
}
