package com.obveno.vision

import com.obveno.vision.internal.Abi
import com.obveno.vision.protocol.LinkFailure
import com.obveno.vision.protocol.Refusal

/**
 * Thrown when a board-host command fails.
 *
 * @property code the category of failure.
 */
class BoardException internal constructor(
    val code: Code,
    message: String,
    /**
     * The peer's structured diagnostic, when the refusal carried one.
     * Null for every other error.
     */
    val linkFailure: LinkFailure? = null
) : Exception(message) {

    /**
     * The category of a [BoardException].
     */
    enum class Code {
        /** The options, or the host description, are invalid. */
        INVALID,
        /** The command is not supported by this host, or not in its current state. */
        UNSUPPORTED,
        /** The operation was refused by the current state. */
        REFUSED,
        /** The operation failed. */
        FAILED,
        /** The host is shut down. */
        CLOSED,
        /** The calling bindings are incompatible with the loaded native library. */
        VERSION,
        /** A list-shaped getter returned no bytes. */
        EMPTY,
        /** An internal error in the native library. */
        INTERNAL,
        /** The command's conversation never completed. */
        TIMEOUT;

        internal companion object {

            /**
             * Matches the refusal code's name case-insensitively. Any name other than unsupported
             * or refused becomes FAILED.
             */
            fun of(refusal: String): Code = when (refusal.lowercase()) {
                "unsupported" -> UNSUPPORTED
                "refused" -> REFUSED
                else -> FAILED
            }
        }
    }

    /**
     * Keeps the raw code next to the mapped category. For example, rc -3 gives TIMEOUT with the
     * message "error -3".
     */
    internal constructor(rc: Int) : this(codeFor(rc), "error $rc") {
        this.rc = rc
    }

    /** The raw native return code, or null when the exception was not built from one. */
    internal var rc: Int? = null
        /**
         * Only the rc constructor sets this, so exceptions built from a refusal record leave it
         * null.
         */
        private set

    internal companion object {

        // Maps the native library's negative return codes; anything else is INVALID.
        private fun codeFor(rc: Int): Code = when (rc) {
            Abi.E_UNSUPPORTED -> Code.UNSUPPORTED
            Abi.E_TIMEOUT -> Code.TIMEOUT
            Abi.E_CLOSED -> Code.CLOSED
            Abi.E_VERSION -> Code.VERSION
            Abi.E_INTERNAL -> Code.INTERNAL
            Abi.E_EMPTY -> Code.EMPTY
            Abi.E_FAILED -> Code.FAILED
            else -> Code.INVALID
        }

        /**
         * Reads the detail record off a non-zero rc: decodes [Refusal]
         * and unwraps its [Code] and link diagnostic, or backs off to
         * the bare [codeFor] mapping for records that cannot be read.
         */
        fun of(
            rc: Int,
            refusal: String?
        ): BoardException {
            // A null refusal and one that fails to decode both end up null here, so neither one
            // throws.
            val decoded = refusal?.let {
                runCatching { wireJson.decodeFromString(Refusal.serializer(), it) }.getOrNull()
            }

            return if (decoded != null) {
                // The record's own code and message take precedence over rc, and rc stays null on
                // this exception.
                BoardException(Code.of(decoded.code.name), decoded.message, decoded.linkFailure)
            } else {
                // Without a readable record, the category comes from rc alone, and unknown values
                // become INVALID.
                BoardException(rc)
            }
        }
    }
}
