package net.dramevan.mobile.data

/** One News.json entry. */
data class NewsItem(
    val title: String,
    val body: String,
    val date: String,
    val tag: String,
    val link: String,  // optional URL, empty if none
)
