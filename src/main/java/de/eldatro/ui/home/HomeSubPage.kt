package de.eldatro.ui.home

// Which secondary panel the home screen is currently showing.
enum class HomeSubPage {
    /**
     * Overview is listed first, so its ordinal is zero.
     */
    Overview,
    X01Setup,
    Tournaments,
}
