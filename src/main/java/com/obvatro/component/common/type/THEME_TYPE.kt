package com.obvatro.component.common.type

/**
 * Component colour themes. Themes travel to and from the engine as ordinals
 * (DCommonCompProtocol.getThemeD/setThemeD), so the order is DEFAULT, DARK, CLASSIC.
 */
enum class THEME_TYPE {
    DEFAULT,
    DARK,
    CLASSIC
}
