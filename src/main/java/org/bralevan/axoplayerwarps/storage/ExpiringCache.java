/*
 * Keeps key-value pairs in a concurrent map, each stamped with the time it was put, and treats an
 * entry as gone once it is older than the time-to-live. Expired entries are removed lazily: when
 * that key is read, when a put finds the map full, and when the size is asked for. Reads never
 * refresh the timestamp; only a new put does.
 */
package org.bralevan.axoplayerwarps.storage;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class ExpiringCache<K, V> {
    private final Map<K, Entry<V>> values = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private final int maximumSize;

    public ExpiringCache(Duration ttl, int maximumSize) {
        // Both limits are clamped to at least 1. A zero or negative TTL makes entries expire after
        // a millisecond, and a size of 0 still allows one entry.
        this.ttlMillis = Math.max(1, ttl.toMillis());
        this.maximumSize = Math.max(1, maximumSize);
    }

    public Optional<V> get(K key) {
        Entry<V> entry = values.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        if (entry.expired(ttlMillis)) {
            // Removes only if the key still maps to this entry, so a value put concurrently for
            // the same key survives.
            values.remove(key, entry);
            return Optional.empty();
        }
        return Optional.of(entry.value());
    }

    public void put(K key, V value) {
        if (values.size() >= maximumSize) {
            pruneExpired();
            if (values.size() >= maximumSize) {
                // Evicts whichever key the map iterates first, which is not necessarily the
                // oldest.
                values.keySet().stream().findFirst().ifPresent(values::remove);
            }
        }
        values.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    public void invalidate(K key) {
        values.remove(key);
    }

    public void invalidateIf(Predicate<K> predicate) {
        values.keySet().removeIf(predicate);
    }

    public void clear() {
        values.clear();
    }

    public int size() {
        pruneExpired();
        return values.size();
    }

    private void pruneExpired() {
        values.entrySet().removeIf(entry -> entry.getValue().expired(ttlMillis));
    }

    private record Entry<V>(V value, long createdAt) {
        boolean expired(long ttlMillis) {
            // The comparison is strictly greater, so an entry aged exactly the TTL is still live.
            // With a TTL of 1000 ms and an entry created at 5000, it is returned at 6000 and
            // expired at 6001.
            return System.currentTimeMillis() - createdAt > ttlMillis;
        }
    }
}
