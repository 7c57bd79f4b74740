/*
 * Checks that GC count and time gauges are registered per collector tag, and that registering
 * again under the same name replaces the earlier gauge.
 */
package com.palantir.tritium.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Gauge;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import org.junit.jupiter.api.Test;

class JvmGcMetricsTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();
    private final JvmGcMetrics metrics = JvmGcMetrics.of(registry);

    /**
     * The name carries only the collector tag. An absent entry casts to a null gauge, and getValue
     * then throws NullPointerException.
     */
    private Object value(String safeName) {
        return ((Gauge<?>) registry.getMetrics().get(MetricName.builder().safeName(safeName).putSafeTags("collector", "G1 Young").build())).getValue();
    }

    @Test
    void gcGaugesPerCollectorAreReplaced() {
        metrics.count().collector("G1 Young").build(() -> 3L);
        metrics.time().collector("G1 Young").build(() -> 40L);
        // This replaces the count gauge returning 3L, so 4L is read back and the registry holds
        // two entries.
        metrics.count().collector("G1 Young").build(() -> 4L);

        assertEquals(4L, value("jvm.gc.count"));
        assertEquals(40L, value("jvm.gc.time"));
        assertEquals(2, registry.getMetrics().size());
    }

    @Test
    void nullTagIsRefused() {
        // A null collector is expected to fail with the message "collector is required".
        assertEquals("collector is required", assertThrows(NullPointerException.class, () -> metrics.count().collector(null)).getMessage());
    }
}
