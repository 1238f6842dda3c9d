// Stand-in for REI's EntryType: a kind of entry value (item, fluid, ...), compared by identity.
package me.shedaniel.rei.api.common.entry.type;

public final class EntryType<T> {
}
