package net.dramevan.mobile.data

/**
 * A resolved table entry, parsed from a field array by [of].
 */
data class GtaTableMatch(
    val key: String,
    val support: String,
    val exact: Boolean,
    val line: String,
    val featuresOff: List<String>, // comma-separated in the source field, blanks dropped
) {
    companion object {
        /** Parses the field array; null on absent or shape-broken (fields.size < 5). */
        fun of(fields: Array<String>?): GtaTableMatch? {
            // Fields past the fifth are ignored, so longer arrays still parse.
            if (fields == null || fields.size < 5) return null
            // Exact is true only for the literal, case-sensitive "exact". An empty or all-blank
            // fifth field gives an empty featuresOff list.
            return GtaTableMatch(
                key = fields[0],
                support = fields[1],
                exact = fields[2] == "exact",
                line = fields[3],
                featuresOff = fields[4].split(',').filter { it.isNotBlank() },
            )
        }
    }
}
