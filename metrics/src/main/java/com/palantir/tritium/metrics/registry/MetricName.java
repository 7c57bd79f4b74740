/*
 * An immutable metric identity. The Builder collects a safe name and tag pairs in a mutable
 * HashMap, and build copies them into an unmodifiable TreeMap, so later puts on the same builder
 * leave names already built unchanged. equals, hashCode and toString all read the sorted tags, so
 * the order in which tags were put never changes a name's identity or printed form.
 */
package com.palantir.tritium.metrics.registry;

import static com.palantir.logsafe.Preconditions.checkNotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A metric's name and tags. The name and the whole tag set are its identity, whatever order the
 * tags were put in, so two names that differ in one tag value are two metrics.
 */
public final class MetricName {

    private final String safeName;
    private final SortedMap<String, String> safeTags;

    private MetricName(String safeName, Map<String, String> safeTags) {
        this.safeName = safeName;
        // The TreeMap copy detaches the name from the builder's map and sorts the keys. toString
        // then prints, for example, "tls.handshake{cipher=..., context=..., protocol=...}".
        this.safeTags = Collections.unmodifiableSortedMap(new TreeMap<>(safeTags));
    }

    public static Builder builder() {
        return new Builder(new HashMap<>());
    }

    public static Builder builderWithExpectedTags(int expectedTags) {
        // Doubling the expected count keeps the map under HashMap's default 0.75 load factor: 2
        // expected tags give capacity 4 and a resize threshold of 3, so no resize happens.
        return new Builder(new HashMap<>(expectedTags * 2));
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof MetricName
                        && safeName.equals(((MetricName) other).safeName)
                        && safeTags.equals(((MetricName) other).safeTags));
    }

    @Override
    public int hashCode() {
        // TreeMap's hash is the sum of its entry hashes, so the result does not depend on tag
        // order and agrees with equals.
        return Objects.hash(safeName, safeTags);
    }

    @Override
    public String toString() {
        return safeName + safeTags;
    }

    public static final class Builder {

        private final Map<String, String> safeTags;
        private String safeName;

        private Builder(Map<String, String> safeTags) {
            this.safeTags = safeTags;
        }

        public Builder safeName(String value) {
            safeName = checkNotNull(value, "safeName");
            return this;
        }

        public Builder putSafeTags(String key, String value) {
            // A null key or value fails at once, with the message naming the key. Putting an
            // existing key again overwrites its value, so the last put wins.
            safeTags.put(checkNotNull(key, "tag key"), checkNotNull(value, "tag value of " + key));
            return this;
        }

        public MetricName build() {
            // Fails with "safeName" if no name was ever set. A builder can build several names,
            // each holding its own copy of the tags.
            return new MetricName(checkNotNull(safeName, "safeName"), safeTags);
        }
    }
}
