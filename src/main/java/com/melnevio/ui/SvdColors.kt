/*
 * Holds one full set of named UI colors for a single theme mode, with isDark telling which mode
 * the set is for. The constructor fills every themed slot, so each light or dark palette must
 * supply all of them. The @Immutable mark lets Compose treat an instance as unchanging, so
 * composables reading it can skip recomposition while the same instance is passed.
 */
package com.melnevio.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// Набор цветов под один режим (light/dark).
@Immutable
data class SvdColors(
    // Поверхности
    val bg: Color,
    val toolbar: Color,
    val app: Color,
    val card: Color,
    val input: Color,
    val input2: Color,
    // Границы / разделители
    val line: Color,
    val lineSoft: Color,
    val popover: Color,
    // Текст
    val text: Color,
    val text2: Color,
    val text3: Color,
    // Hover / chip / stepper
    val hover: Color,
    val chip: Color,
    val step: Color,
    val stepInk: Color,
    val stepOff: Color,
    // Overlay / thumbnails
    val overlay: Color,
    val thumb1: Color,
    val thumb2: Color,
    // Ссылки
    val link: Color,
    val linkBg: Color,
    // Трансляция
    val live: Color,
    val liveSolid: Color,
    val liveBg: Color,
    val liveLine: Color,
    // Активация
    val ok: Color,
    val okBg: Color,
    val okLine: Color,
    // Danger
    val danger: Color,
    val dangerLine: Color,
    val dangerBg: Color,
    // Warn
    val warn: Color,
    // Brand
    val accent: Color,
    val isDark: Boolean,
) {
    // Части градиента логотипа — фиксированные, не зависят от palette.
    val logoTop: Color get() = Color(0xFF7E8EF4)
    /**
     * These getters live in the class body rather than the constructor, so equals, hashCode,
     * toString, copy and the componentN functions ignore them. Two palettes therefore compare
     * equal whatever these colors are.
     */
    val logoBottom: Color get() = Color(0xFF4766CA)

    // Цвет системной кнопки — НЕ зависит от палитры.
    val systemButton: Color get() = Color(0xFF3A69AD)
}
