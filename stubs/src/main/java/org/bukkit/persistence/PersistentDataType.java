// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.persistence;

/** A stored primitive type P and the type C callers see; the stand-in only has P == C. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        @Override
        public Class<P> getPrimitiveType() { return type; }

        @Override
        public Class<P> getComplexType() { return type; }
    }
}
