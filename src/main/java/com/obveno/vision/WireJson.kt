package com.obveno.vision

import kotlinx.serialization.json.Json

/**
 * The JSON every protocol message crosses the wire in. Defaults are not encoded, so a patch
 * carries only the fields it sets; keys this SDK does not know are skipped, while missing keys and
 * unlisted enum strings still fail decoding.
 */
internal val wireJson: Json = Json { ignoreUnknownKeys = true }
