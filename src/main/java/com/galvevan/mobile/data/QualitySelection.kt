package com.galvevan.mobile.data

/**
 * Player quality options.
 */
enum class QualitySelection(
    val label: String,
    val fixedHeight: Int?,
) {
    AUTO("Automática", null),
    P1080("1080p (Alta)", 1080),
    P720("720p (Media)", 720),
    P480("480p (Baja)", 480),
    P360("360p (Datos)", 360);

    companion object {
        /**
         * Capas disponibles para un origen de [sourceHeight] alto: las
         * que no superan el origen, y siempre 360p.
         */
        fun ladderFor(sourceHeight: Int): List<Int> {
            val presets = listOf(1080, 720, 480, 360)
            // 360 is always kept, so the ladder is never empty; for example, a 600 source gives
            // [480, 360].
            return presets.filter { it <= sourceHeight || it == 360 }.distinct()
        }

        /** AUTO seguida de las calidades fijas ≤ origen (1080 si no se conoce), de mayor a menor. */
        fun optionsFor(sourceHeight: Int?): List<QualitySelection> {
            val cap = sourceHeight ?: 1080
            // An unknown height caps at 1080, so every fixed option is offered.
            val manual = entries.filter { it.fixedHeight != null && it.fixedHeight <= cap }
            return listOf(AUTO) + manual.sortedByDescending { it.fixedHeight }
        }

        /**
         * La primera capa de la escalera cuyo mínimo de [minMbpsForHeight]
         * cubre el ancho de banda dado; si ninguna, la última.
         */
        fun bestHeightForBandwidth(mbps: Double, ladder: List<Int>): Int =
            ladder.firstOrNull { mbps >= minMbpsForHeight(it) } ?: ladder.last()

        /**
         * Ancho de banda mínimo (Mbps) exigido para una altura dada.
         */
        fun minMbpsForHeight(height: Int): Double = when {
            // Checked highest first; for example, 5 Mbps on [1080, 720, 480, 360] picks 720.
            height >= 1080 -> 6.0
            height >= 720 -> 4.0
            height >= 480 -> 2.0
            else -> 1.0
        }
    }
}
