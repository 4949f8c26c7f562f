package com.example.onetappos.ui.shop

/** Create URL-safe slug from shop name */
fun String.toSlug(): String = trim().lowercase()
    .replace(Regex("[^a-z0-9]+"), "-")   // spaces & symbols → -
    .trim('-')
