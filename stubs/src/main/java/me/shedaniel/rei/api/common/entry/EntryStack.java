// Stand-in for REI's EntryStack: one entry REI lists, a value of some entry type.
package me.shedaniel.rei.api.common.entry;

import me.shedaniel.rei.api.common.entry.type.EntryType;

public final class EntryStack<T> {
    private final EntryType<T> type;
    private final T value;

    private EntryStack(EntryType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** Host: an entry of that type. */
    public static <T> EntryStack<T> of(EntryType<T> type, T value) {
        return new EntryStack<>(type, value);
    }

    public EntryType<T> getType() {
        return type;
    }

    /** The value, as whatever type the caller expects. */
    @SuppressWarnings("unchecked")
    public <U> U castValue() {
        return (U) value;
    }
}
