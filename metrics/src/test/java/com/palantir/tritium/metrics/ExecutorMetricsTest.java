/*
 * Checks that each ExecutorMetrics accessor records into the registry under an executor.* safe
 * name with a single executor tag. Repeated calls with the same executor must return the same
 * object, and a different executor must give a different one. count reads any Counting metric, so
 * meters, counters, timers and histograms are all checked the same way.
 */
package com.palantir.tritium.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.metrics.Counting;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class ExecutorMetricsTest {

    private final TaggedMetricRegistry registry = new TaggedMetricRegistry();
    private final ExecutorMetrics metrics = ExecutorMetrics.of(registry);

    /**
     * Looks the metric up with only executor=io, so a name carrying any extra tag is not found and
     * the call fails with NullPointerException.
     */
    private long count(String safeName) {
        return ((Counting) registry.getMetrics().get(MetricName.builder().safeName(safeName).putSafeTags("executor", "io").build())).getCount();
    }

    @Test
    void executorMetrics() {
        metrics.submitted("io").mark();
        // inc(2) then dec() leaves a net count of 1. Both calls reach one counter because the
        // registry keeps one object per name.
        metrics.running("io").inc(2);
        metrics.running("io").dec();
        metrics.completed("io").mark();
        // Each Duration update counts as one, whatever its length.
        metrics.duration("io").update(Duration.ofMillis(5));
        metrics.queuedDuration("io").update(Duration.ofMillis(1));

        assertEquals(1, count("executor.submitted"));
        assertEquals(1, count("executor.running"));
        assertEquals(1, count("executor.completed"));
        assertEquals(1, count("executor.duration"));
        assertEquals(1, count("executor.queued-duration"));
        // Five accessors used with one executor give five entries; repeated calls did not add any.
        assertEquals(5, registry.getMetrics().size());
        assertSame(metrics.submitted("io"), metrics.submitted("io"));
        assertNotSame(metrics.submitted("io"), metrics.submitted("cpu"));
    }

    @Test
    void scheduledExecutorMetrics() {
        metrics.scheduledOnce("io").mark();
        metrics.scheduledRepetitively("io").mark();
        metrics.scheduledOverrun("io").inc();
        // The value 80 is a sample, not a count: the histogram's count after this single update is
        // 1.
        metrics.scheduledPercentOfPeriod("io").update(80);

        assertEquals(1, count("executor.scheduled.once"));
        assertEquals(1, count("executor.scheduled.repetitively"));
        assertEquals(1, count("executor.scheduled.overrun"));
        assertEquals(1, count("executor.scheduled.percent-of-period"));
        assertEquals(4, registry.getMetrics().size());
    }

    @Test
    void nullRegistryIsRefused() {
        // A null registry is expected to fail with the message "TaggedMetricRegistry".
        assertEquals("TaggedMetricRegistry", assertThrows(NullPointerException.class, () -> ExecutorMetrics.of(null)).getMessage());
    }
}
