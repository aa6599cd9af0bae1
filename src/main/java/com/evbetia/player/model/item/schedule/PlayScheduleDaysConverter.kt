package com.evbetia.player.model.item.schedule

import com.evbetia.player.util.time.LocalTimeProvider
import org.apache.commons.lang3.tuple.MutablePair
import org.koin.java.KoinJavaComponent

class PlayScheduleDaysConverter {
    private val localTimeProvider: LocalTimeProvider by KoinJavaComponent.inject(LocalTimeProvider::class.java)

    fun convertToStartStopIntervals(
        currentDayIndex: Int,
        daysOfWeek: Int,
    ): List<MutablePair<Long, Long>> {
        // The mask becomes seven flags with bit 0 last, rotated so that index 0 is
        // currentDayIndex. Each run of set days then becomes one interval.
        var daysOfWeekAsArray = daysOfWeekMaskToArray(daysOfWeek)
        daysOfWeekAsArray = shiftArrayToDay(currentDayIndex, daysOfWeekAsArray)
        val allRanges = convertToRanges(daysOfWeekAsArray)
        return allRanges.map {
            // Times are offsets from getCurrentDayTimeInSeconds() and the end is exclusive. For
            // example, range (0,1) gives start = base and end = base + 172800 s, in milliseconds.
            val start = secToMillis(
                localTimeProvider.getCurrentDayTimeInSeconds() + it.left.toLong() * 86400L
            )
            val end = secToMillis(
                localTimeProvider.getCurrentDayTimeInSeconds() + (it.right + 1) * 86400L
            )
            MutablePair(start, end)
        }
    }

    /**
     * Converts the 7-bit days mask into a list of bits, lowest bit last.
     */
    fun daysOfWeekMaskToArray(daysOfWeek: Int): List<Int> {
        val result = IntArray(7)
        for (i in 0..6) {
            val bit = (daysOfWeek shr i) and 1
            // Bits above bit 6 are ignored. For example, mask 3 gives [0,0,0,0,0,1,1].
            result[7 - i - 1] = bit
        }
        return result.toList()
    }

    /**
     * Rotates left, so [a,b,c,d,e,f,g] with index 2 gives [c,d,e,f,g,a,b]. currentDayIndex must be
     * within 0..array.size, otherwise indexing throws.
     */
    fun shiftArrayToDay(
        currentDayIndex: Int,
        array: List<Int>
    ): List<Int> {
        val result = mutableListOf<Int>()

        // Start from the specified index and add elements until the end
        for (i in currentDayIndex until array.size) {
            result.add(array[i])
        }
        // Add elements from the beginning of the array up to the specified index
        for (i in 0 until currentDayIndex) {
            result.add(array[i])
        }

        return result
    }

    /**
     * Returns inclusive index pairs for each run of 1s, so [1,1,0,1] gives (0,1) and (3,3). Runs
     * at the end and the start are not joined.
     */
    fun convertToRanges(array: List<Int>): MutableList<MutablePair<Int, Int>> {
        var currentRange = MutablePair(-1, -1)
        val ranges = mutableListOf<MutablePair<Int, Int>>()

        array.forEachIndexed { index, value ->
            if (value == 1) {
                if (currentRange.left != -1) {
                    // Continue current range
                    currentRange.right = index
                } else {
                    // Start a new range
                    currentRange.left = index
                    currentRange.right = index
                }
            } else {
                if (currentRange.left != -1) {
                    // End current range and add it to the result
                    ranges.add(currentRange)
                    // A fresh pair is needed because the finished one is now held in the list and
                    // must not be mutated.
                    currentRange = MutablePair(-1, -1)
                }
            }
        }

        // A run that reaches the last element never meets a 0, so it is added here.
        if (currentRange.left != -1) {
            // Add the last range
            ranges.add(currentRange)
        }

        return ranges
    }
}
