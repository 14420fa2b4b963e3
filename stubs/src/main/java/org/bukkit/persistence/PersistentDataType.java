// Stand-in for org.bukkit.persistence.PersistentDataType (Spigot API): the primitive tag types LifestealSMP stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);

    Class<C> getComplexType();

    /** A type stored as itself. */
    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) { this.type = type; }

        @Override public Class<T> getComplexType() { return type; }
    }
}
