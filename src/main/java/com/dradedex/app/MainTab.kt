package com.dradedex.app

/** The tabs of the bottom navigation, in their order. */
enum class MainTab {
    CHARACTERS,
    IMAGE_GENERATION,
    SETTINGS;

    companion object {
        // The other names callers use for the same tabs.
        val Chat = CHARACTERS
        val Character = CHARACTERS
        val Settings = SETTINGS
    }
}
