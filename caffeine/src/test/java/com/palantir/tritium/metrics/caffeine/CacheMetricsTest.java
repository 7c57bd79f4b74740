/*
 * Checks that the CacheMetrics builders register their meters, timers and gauges in one
 * TaggedMetricRegistry, under names tagged with the cache and, for meters and timers, a result or
 * cause. Each test builds through the staged builders and then looks the object up in the registry
 * by an expected MetricName made by name. A mismatch in any tag makes that lookup return null, so
 * assertSame fails. JUnit makes a new test instance per method, so each test starts with an empty
 * registry.
 */
package com.palantir.tritium.metrics.caffeine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import org.junit.jupiter.api.Test;

class CacheMetricsTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();
    private final CacheMetrics metrics = CacheMetrics.of(registry);

    /**
     * Builds the expected name with the four tags every cache metric here is expected to carry:
     * cache, javaVersion read from the running JVM, libraryName and libraryVersion. When tag is
     * non-empty, one more pair is added from tag[0] and tag[1], and any further elements are
     * ignored.
     */
    private static MetricName name(String safeName, String... tag) {
        MetricName.Builder builder = MetricName.builder().safeName(safeName).putSafeTags("cache", "users")
                .putSafeTags("javaVersion", System.getProperty("java.version"))
                .putSafeTags("libraryName", "tritium").putSafeTags("libraryVersion", "0.131.0");
        return tag.length == 0 ? builder.build() : builder.putSafeTags(tag[0], tag[1]).build();
    }

    /**
     * The cast to Gauge means an absent name fails with NullPointerException and a non-gauge entry
     * fails with ClassCastException.
     */
    private Object value(MetricName metricName) {
        return ((Gauge<?>) registry.getMetrics().get(metricName)).getValue();
    }

    @Test
    void requestMeters() {
        Meter hit = metrics.request().cache("users").result(CacheMetrics.Request_Result.HIT).build();
        Meter miss = metrics.request().cache("users").result(CacheMetrics.Request_Result.MISS).build();

        // Only the name is compared here; the lookups below show that build registered under that
        // same name.
        assertEquals(name("cache.request", "result", "hit"), metrics.request().cache("users").result(CacheMetrics.Request_Result.HIT).buildMetricName());
        assertSame(hit, registry.getMetrics().get(name("cache.request", "result", "hit")));
        assertSame(miss, registry.getMetrics().get(name("cache.request", "result", "miss")));
        // Hit and miss differ only in the result tag, and because the whole tag set is part of a
        // MetricName's identity they are two separate meters.
        assertNotSame(hit, miss);
    }

    @Test
    void loadTimers() {
        Timer success = metrics.load().cache("users").result(CacheMetrics.Load_Result.SUCCESS).build();
        Timer failure = metrics.load().cache("users").result(CacheMetrics.Load_Result.FAILURE).build();

        assertSame(success, registry.getMetrics().get(name("cache.load", "result", "success")));
        assertSame(failure, registry.getMetrics().get(name("cache.load", "result", "failure")));
    }

    @Test
    void evictionMeters() {
        // Cause is a free string rather than an enum, and eviction and eviction weight differ only
        // in safe name, so they are two meters.
        Meter eviction = metrics.eviction().cache("users").cause("SIZE").build();
        Meter weight = metrics.evictionWeight().cache("users").cause("SIZE").build();

        assertSame(eviction, registry.getMetrics().get(name("cache.eviction", "cause", "SIZE")));
        assertSame(weight, registry.getMetrics().get(name("cache.eviction.weight", "cause", "SIZE")));
    }

    @Test
    void sizeGaugesAreReplaced() {
        // Gauges replace rather than add: the fourth call swaps the estimated-size gauge returning
        // 1 for one returning 4, so the registry holds three entries, not four.
        metrics.estimatedSize().cache("users").build(() -> 1);
        metrics.weightedSize().cache("users").build(() -> 2);
        metrics.maximumSize().cache("users").build(() -> 3);
        metrics.estimatedSize().cache("users").build(() -> 4);

        assertEquals(4, value(name("cache.estimated.size")));
        assertEquals(2, value(name("cache.weighted.size")));
        assertEquals(3, value(name("cache.maximum.size")));
        assertEquals(3, registry.getMetrics().size());
    }

    @Test
    void statsDisabledMeter() {
        // The expected name has no result or cause tag, only the common ones built by name.
        assertEquals(name("cache.stats.disabled"), CacheMetrics.statsDisabledMetricName("users"));
        assertSame(metrics.statsDisabled("users"), registry.getMetrics().get(name("cache.stats.disabled")));
    }

    @Test
    void checkedMistakes() {
        // A null registry is expected to be refused with exactly the message
        // "TaggedMetricRegistry".
        assertEquals("TaggedMetricRegistry", assertThrows(NullPointerException.class, () -> CacheMetrics.of(null)).getMessage());
        assertEquals("cache is required", assertThrows(NullPointerException.class, () -> metrics.request().cache(null)).getMessage());

        // A stage is single-use for its cache tag: a second cache call on the same stage is
        // expected to throw IllegalStateException, which is why every other chain starts from a
        // fresh metrics.request().
        CacheMetrics.RequestBuilderCacheStage stage = metrics.request();
        stage.cache("users");
        assertEquals("cache is already set", assertThrows(IllegalStateException.class, () -> stage.cache("users")).getMessage());
    }
}
