/*
 * Checks that MetricName identity ignores tag order, and that TaggedMetricRegistry shares one
 * object per name for meters, counters, timers and histograms while gauges replace earlier
 * entries.
 */
package com.palantir.tritium.metrics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import org.junit.jupiter.api.Test;

class TaggedMetricRegistryTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();

    /**
     * Every name here has the tags cache=users and result=<argument>. The argument varies the
     * identity, and a null argument makes putSafeTags throw.
     */
    private static MetricName name(String result) {
        return MetricName.builderWithExpectedTags(2).safeName("requests").putSafeTags("cache", "users").putSafeTags("result", result).build();
    }

    @Test
    void nameAndWholeTagSetAreTheIdentity() {
        // The same two tags put in the other order must give an equal name, hash and string.
        MetricName reordered = MetricName.builder().safeName("requests").putSafeTags("result", "hit").putSafeTags("cache", "users").build();
        assertEquals(name("hit"), reordered);
        assertEquals(name("hit").hashCode(), reordered.hashCode());
        assertEquals(name("hit").toString(), reordered.toString());
        assertNotEquals(name("hit"), name("miss"));
        assertThrows(NullPointerException.class, () -> name(null));
    }

    @Test
    void oneMetricPerNameAndGaugesReplaced() {
        Meter hits = registry.meter(name("hit"));
        assertSame(hits, registry.meter(name("hit")));
        assertNotSame(hits, registry.meter(name("miss")));
        // "c", "t" and "h" are just result values, so each of these metrics has a distinct name.
        assertSame(registry.counter(name("c")), registry.counter(name("c")));
        assertSame(registry.timer(name("t")), registry.timer(name("t")));
        assertSame(registry.histogram(name("h")), registry.histogram(name("h")));

        Gauge<Integer> second = () -> 2;
        registry.registerWithReplacement(name("g"), () -> 1);
        registry.registerWithReplacement(name("g"), second);

        assertSame(hits, registry.getMetrics().get(name("hit")));
        assertSame(second, registry.getMetrics().get(name("g")));
        // The six entries are hit, miss, c, t, h and g; the second gauge replaced the first, so g
        // adds only one.
        assertEquals(6, registry.getMetrics().size());
        // getMetrics returns a read-only view, so clear is refused.
        assertThrows(UnsupportedOperationException.class, () -> registry.getMetrics().clear());
    }
}
