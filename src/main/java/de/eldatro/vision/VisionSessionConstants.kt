package de.eldatro.vision

/**
 * Matches the literal log tag in LensCorrectionUpdate, so both log under one tag.
 */
private const val TAG = "VisionSession"

/** Number of USB cameras for a Vantage board. */
internal const val VANTAGE_USB_CAMERAS = 4

/** SharedPreferences file for the vision configuration. */
private const val PREFS_NAME = "svs_vision_prefs"

/** Key: the selected [VisionSourceMode] (enum name). */
private const val KEY_SOURCE_MODE = "source_mode"

/** Key: lens-correction flag. */
private const val KEY_LENS_CORRECTION = "lens_correction_enabled"

/** Key: whether the lens-correction preference has been set by the user. */
private const val KEY_LENS_CORRECTION_USER_SET = "lens_correction_user_set"

/** Keys: the remembered Obveno Link device. */
private const val KEY_LINK_ID = "link_id"
/**
 * Stored alongside KEY_LINK_ID; renaming any of these keys loses the saved values.
 */
private const val KEY_LINK_PRODUCT = "link_product"
private const val KEY_LINK_CAMS = "link_cams"

/** Key: label for the remembered Obveno Link device. */
private const val KEY_LINK_LABEL = "link_label"
