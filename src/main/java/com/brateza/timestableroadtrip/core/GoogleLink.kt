package com.brateza.timestableroadtrip.core

import kotlinx.serialization.Serializable

/**
 * The persisted link between the device's current profile and a Google account.
 *
 * @property uid The Google account id.
 * @property email The account's email.
 * @property shortName Privacy-safe display name like "Jamie S." (first name +
 *   last initial); see [shortName].
 */
@Serializable
data class GoogleLink(
    val uid: String,
    val email: String,
    val shortName: String,
) {
    /**
     * The player's school, inferred from their Google account email's domain.
     *
     * Returns null for personal/consumer domains (a Gmail address carries no
     * school signal) and for an empty domain.
     */
    val school: String?
        get() {
            val domain = email.split("@").lastOrNull()?.lowercase() ?: ""
            if (domain.isEmpty() || domain in PERSONAL_DOMAINS) return null
            return domain
        }

    companion object {
        private const val DEFAULT_SHORT_NAME = "Player"

        // Consumer mail domains that say nothing about the player's school.
        private val PERSONAL_DOMAINS = listOf("gmail.com", "googlemail.com")

        /**
         * Privacy-safe display name: first name plus the first letter of the
         * last given name, e.g. "Jamie S.". If only a single name is available
         * it is returned as-is; a blank input falls back to "Player".
         */
        fun shortName(full: String): String {
            // Empty pieces are dropped so repeated spaces add no blank names; only spaces
            // separate, not tabs.
            val parts = full.split(" ").filter { it.isNotEmpty() }
            val first = parts.firstOrNull() ?: return DEFAULT_SHORT_NAME
            if (parts.size <= 1) return first
            val lastInitial = parts.last().firstOrNull() ?: return first
            // Only the initial is uppercased and the first name keeps its case: "jamie smith"
            // gives "jamie S.".
            return "$first ${lastInitial.toString().uppercase()}."
        }
    }
}
