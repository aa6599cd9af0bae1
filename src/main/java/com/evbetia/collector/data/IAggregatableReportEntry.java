/*
 * A report row that can be merged into another row that has the same getKey value.
 */
package com.evbetia.collector.data;

/** A report row that is merged with the other rows of the same key before it is written. */
public interface IAggregatableReportEntry<T> extends IReportEntry {
    Object getKey();

    /** Adds the counts of addEntry (of the same key) to this entry. */
    void add(T addEntry);

    /** add for callers that only know the entry as an aggregatable one of unknown type. */
    @SuppressWarnings("unchecked")
    default void add(IAggregatableReportEntry<?> addEntry) {
        // The cast is unchecked. An entry of a different type fails with ClassCastException only
        // once the implementation's add(T) receives it.
        add((T) addEntry);
    }
}
