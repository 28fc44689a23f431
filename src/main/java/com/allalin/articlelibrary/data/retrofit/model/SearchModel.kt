package com.allalin.articlelibrary.data.retrofit.model

/**
 * The ids of the items that a search on the server found, best match first.
 */
class SearchModel {
    var items: List<String>? = null
}
