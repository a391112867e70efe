package net.dramevan.mobile.data

// Адрес сервера: разбор ввода «host:port» и ссылок samp:// и omp://, канонические формы.
//   key  = «host:port» — ключ сервера.
//   link = «samp://host:port» — ссылка на сервер.
data class ServerAddress(
    val host: String,
    val port: Int,
    // Название сервера, если известно.
    val name: String = "",
) {
    val key get() = "$host:$port"

    val link get() = "samp://$key"

    companion object {
        val SCHEMES = listOf("samp://", "omp://")

        // Разбор ввода: ссылки `samp://`/`omp://` или голое «host:port» (без порта — 7777,
        // порт SA-MP по умолчанию). Отказ (null): пустая строка, пробелы, нечисловой порт,
        // порт вне 1–65535, пустой хост или символы хоста, кроме букв, цифр, '.' и '-'.
        fun parse(text: String, name: String = ""): ServerAddress? {
            val t = text.trim()
            val withoutScheme = SCHEMES.firstOrNull { t.startsWith(it, ignoreCase = true) }?.let {
                t.substring(it.length)
            } ?: t
            // Отбрасываем query и fragment.
            val endpoint = withoutScheme.substringBefore('?').substringBefore('#')
            // Завершающие '/' тоже отбрасываем.
            val hostPort = endpoint.trimEnd('/')
            if (hostPort.isEmpty() || hostPort.any(Char::isWhitespace)) return null
            // Порт — после последнего двоеточия.
            val colon = hostPort.lastIndexOf(':')
            // When colon is 0 (":7777"), the whole text becomes the host. The ':' then fails the
            // host character check. "a:b:7777" gives host "a:b", which is also rejected.
            val host = if (colon > 0) hostPort.substring(0, colon) else hostPort
            // A trailing colon ("host:") leaves an empty port, and toIntOrNull turns that into
            // null.
            val port = if (colon > 0) hostPort.substring(colon + 1).toIntOrNull() ?: return null
                       else 7777
            if (port !in 1..65535 || host.isEmpty()) return null
            // Хост: цифры/буквы/точки/дефис.
            // Хост хранится в нижнем регистре, чтобы один сервер давал один и тот же key.
            if (host.any { !it.isLetterOrDigit() && it != '.' && it != '-' }) return null
            return ServerAddress(host.lowercase(), port, name)
        }
    }
}
