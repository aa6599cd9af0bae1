/*
 * Holds a widget's own X and Y scale plus a compound scale, which is the product of the scales
 * down its chain of parents. create multiplies the parent's compound scale by the root scale, but
 * only if the parent is initialized. For example, a parent compound of 2 with a root of 0.5 gives
 * a compound of 1.
 */
package com.evbetia.player.ui.widget.base

class LayoutScale(
    val rootScaleX: Float,
    val rootScaleY: Float,
    val compoundScaleX: Float,
    val compoundScaleY: Float,
    val isInitialized: Boolean = true
) {
    companion object {
        /**
         * This is marked not initialized, so a child created from it uses its own root scale as
         * its compound scale.
         */
        private val NO_SCALE_LAYOUT = LayoutScale(1f, 1f, 1f, 1f, false)

        @JvmStatic
        fun noScale() = NO_SCALE_LAYOUT

        // The compound scale accumulates the parent's scale only when the parent is initialized
        @JvmStatic
        fun create(rootScaleX: Float, rootScaleY: Float, parentScale: LayoutScale, isInitialized: Boolean): LayoutScale {
            if (parentScale.isInitialized) {
                return LayoutScale(
                    rootScaleX, rootScaleY,
                    parentScale.compoundScaleX * rootScaleX,
                    parentScale.compoundScaleY * rootScaleY,
                    isInitialized
                )
            }
            return LayoutScale(rootScaleX, rootScaleY, rootScaleX, rootScaleY, isInitialized)
        }
    }

    /**
     * The compound scale equals the root scale, and isInitialized defaults to true.
     */
    constructor(rootScaleX: Float, rootScaleY: Float) : this(rootScaleX, rootScaleY, rootScaleX, rootScaleY)

    /**
     * isInitialized is part of equality, so noScale() is not equal to LayoutScale(1f, 1f).
     */
    override fun equals(other: Any?): Boolean =
        other is LayoutScale
                && this.rootScaleX == other.rootScaleX
                && this.rootScaleY == other.rootScaleY
                && this.compoundScaleX == other.compoundScaleX
                && this.compoundScaleY == other.compoundScaleY
                && this.isInitialized == other.isInitialized

    infix fun notEquals(other: Any?): Boolean = !this.equals(other)
    fun isNotInitialized(): Boolean = !this.isInitialized

    /**
     * This hashes the same five fields that equals compares, using the usual 31-multiplier mix.
     */
    override fun hashCode(): Int {
        var result = rootScaleX.hashCode()
        result = 31 * result + rootScaleY.hashCode()
        result = 31 * result + compoundScaleX.hashCode()
        result = 31 * result + compoundScaleY.hashCode()
        result = 31 * result + isInitialized.hashCode()
        return result
    }
}
