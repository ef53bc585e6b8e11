/*
 * Checks the subtitle language when the object is built, throwing IllegalArgumentException if the
 * code does not match.
 */
package dev.calvelor.nzb720.service.bazarr

data class BazarrSubtitleRequest(
    val language: String,
    val forced: Boolean = false,
    val hearingImpaired: Boolean = false,
) {
    init {
        require(language.matches(LANGUAGE)) { "Subtitle language must be a BCP-47-like language code" }
    }

    private companion object {
        /**
         * The whole string must match: for example "en" and "pt-BR" pass, while "e" fails.
         */
        private val LANGUAGE = Regex("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{2,8}){0,3}")
    }
}
