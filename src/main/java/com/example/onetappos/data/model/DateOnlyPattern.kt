package com.example.onetappos.data.model

// Matches a date-only value such as "2024-01-31".
internal val dateOnlyPattern = Regex("""^\d{4}-\d{2}-\d{2}$""")
