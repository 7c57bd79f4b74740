/*
 * Checks that the six memory-pool gauge families register under a shared pool tag, and that
 * re-registering a family replaces its gauge.
 */
package com.palantir.tritium.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.codahale.metrics.Gauge;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import org.junit.jupiter.api.Test;

class JvmMemoryPoolsMetricsTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();

    /**
     * The family is appended to the prefix: for example, "used-after-gc" becomes
     * "jvm.memory.pools.used-after-gc", tagged memoryPool=Eden.
     */
    private Object value(String family) {
        return ((Gauge<?>) registry.getMetrics().get(MetricName.builder().safeName("jvm.memory.pools." + family).putSafeTags("memoryPool", "Eden").build())).getValue();
    }

    @Test
    void memoryPoolGaugesPerFamilyAreReplaced() {
        JvmMemoryPoolsMetrics metrics = JvmMemoryPoolsMetrics.of(registry);
        metrics.max().memoryPool("Eden").build(() -> 1);
        metrics.used().memoryPool("Eden").build(() -> 2);
        metrics.committed().memoryPool("Eden").build(() -> 3);
        metrics.init().memoryPool("Eden").build(() -> 4);
        metrics.usage().memoryPool("Eden").build(() -> 5);
        metrics.usedAfterGc().memoryPool("Eden").build(() -> 6);
        // This replaces the max gauge returning 1, so 7 is read back, and the six families give
        // six entries.
        metrics.max().memoryPool("Eden").build(() -> 7);

        assertEquals(7, value("max"));
        assertEquals(2, value("used"));
        assertEquals(3, value("committed"));
        assertEquals(4, value("init"));
        assertEquals(5, value("usage"));
        assertEquals(6, value("used-after-gc"));
        assertEquals(6, registry.getMetrics().size());
    }
}
