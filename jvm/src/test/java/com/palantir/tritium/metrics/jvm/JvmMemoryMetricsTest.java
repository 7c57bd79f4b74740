/*
 * Checks that each of the fourteen JvmMemoryMetrics registration methods puts the given gauge into
 * the registry under its matching static MetricName, which carries only the library name and
 * version tags. check registers a gauge whose value is its own safe name, then compares both the
 * static name and the stored object. A final repeat registration shows that gauges replace rather
 * than add.
 */
package com.palantir.tritium.metrics.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Gauge;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class JvmMemoryMetricsTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();
    private final JvmMemoryMetrics metrics = JvmMemoryMetrics.of(registry);

    /**
     * register is the method under test, taken as a Consumer, and metricName is the static name
     * the caller computed. Because expected has exactly two tags, any extra or differing tag fails
     * assertEquals. assertSame proves that the very gauge object passed in is stored.
     */
    private void check(String safeName, Consumer<Gauge<?>> register, MetricName metricName) {
        // Off a jar there is no Implementation-Version, so the tag reads "unknown".
        MetricName expected = MetricName.builder().safeName(safeName).putSafeTags("libraryName", "tritium").putSafeTags("libraryVersion", "unknown").build();
        // Each call makes a new lambda, so every registration stores a distinct object.
        Gauge<String> gauge = () -> safeName;
        register.accept(gauge);
        assertEquals(expected, metricName);
        assertSame(gauge, registry.getMetrics().get(expected));
    }

    @Test
    void memoryGaugesAreRegisteredUnderTheirNames() {
        check("jvm.memory.total.init", metrics::totalInit, JvmMemoryMetrics.totalInitMetricName());
        check("jvm.memory.total.used", metrics::totalUsed, JvmMemoryMetrics.totalUsedMetricName());
        check("jvm.memory.total.max", metrics::totalMax, JvmMemoryMetrics.totalMaxMetricName());
        check("jvm.memory.total.committed", metrics::totalCommitted, JvmMemoryMetrics.totalCommittedMetricName());
        check("jvm.memory.heap.init", metrics::heapInit, JvmMemoryMetrics.heapInitMetricName());
        check("jvm.memory.heap.used", metrics::heapUsed, JvmMemoryMetrics.heapUsedMetricName());
        check("jvm.memory.heap.max", metrics::heapMax, JvmMemoryMetrics.heapMaxMetricName());
        check("jvm.memory.heap.committed", metrics::heapCommitted, JvmMemoryMetrics.heapCommittedMetricName());
        check("jvm.memory.heap.usage", metrics::heapUsage, JvmMemoryMetrics.heapUsageMetricName());
        check("jvm.memory.non-heap.init", metrics::nonHeapInit, JvmMemoryMetrics.nonHeapInitMetricName());
        check("jvm.memory.non-heap.used", metrics::nonHeapUsed, JvmMemoryMetrics.nonHeapUsedMetricName());
        check("jvm.memory.non-heap.max", metrics::nonHeapMax, JvmMemoryMetrics.nonHeapMaxMetricName());
        check("jvm.memory.non-heap.committed", metrics::nonHeapCommitted, JvmMemoryMetrics.nonHeapCommittedMetricName());
        check("jvm.memory.non-heap.usage", metrics::nonHeapUsage, JvmMemoryMetrics.nonHeapUsageMetricName());
        // A second call replaces the gauge rather than adding one.
        check("jvm.memory.heap.used", metrics::heapUsed, JvmMemoryMetrics.heapUsedMetricName());
        // Fourteen distinct names were used. The repeat of heap.used replaced its entry, so the
        // count is 14, not 15.
        assertEquals(14, registry.getMetrics().size());
    }

    @Test
    void nullRegistryIsRefused() {
        // A null registry is expected to fail with the message "TaggedMetricRegistry".
        assertEquals("TaggedMetricRegistry", assertThrows(NullPointerException.class, () -> JvmMemoryMetrics.of(null)).getMessage());
    }
}
