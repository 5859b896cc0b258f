/*
 * Holds the log tag shared by the classes in this package.
 */
package de.eldatro.ui.tv

internal const val TAG = "TvPresentationManager"
