package hydraulic.kotlin.utils.text

fun List<String>.bulletedList(): String = joinToString("\n") { "• $it" }

fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString("\n") { prefix + (transform?.invoke(it) ?: it.toString()) }

/** Splits `a -> b` into its trimmed sides; the right one is null when there is no arrow. */
fun splitArrow(s: String): Pair<String, String?> {
    val parts = s.split("->")
    require(parts.size <= 2) { "More than one arrow in: $s" }
    return parts[0].trim() to parts.getOrNull(1)?.trim()
}

enum class CasingStyle { CAMEL_CASE, KEBAB_CASE, NATURAL_CASE }

/** The lower case words of this string, written in [style]. */
fun String.splitByStyle(style: CasingStyle): List<String> = when (style) {
    CasingStyle.CAMEL_CASE -> split(Regex("(?=\\p{Lu})"))
    CasingStyle.KEBAB_CASE -> split('-')
    CasingStyle.NATURAL_CASE -> split(' ')
}.filter { it.isNotEmpty() }.map { it.lowercase() }

fun List<String>.joinWithCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.CAMEL_CASE -> first() + drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
    CasingStyle.KEBAB_CASE -> joinToString("-")
    CasingStyle.NATURAL_CASE -> joinToString(" ").replaceFirstChar(Char::uppercaseChar)
}
