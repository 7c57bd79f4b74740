/*
 * Gives per-executor metrics held in a shared TaggedMetricRegistry. A caller gets an instance from
 * of, then asks for a meter, counter, timer or histogram by executor name. Each method builds a
 * MetricName from a fixed safe name plus one executor tag and passes it to the matching registry
 * method. The registry is the only state kept, so the same executor string always yields the same
 * metric name.
 */
package com.palantir.tritium.metrics;

import static com.palantir.logsafe.Preconditions.checkNotNull;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class ExecutorMetrics {

    private final TaggedMetricRegistry registry;

    /**
     * Private so that construction goes through of, which rejects a null registry before it is
     * stored.
     */
    private ExecutorMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    public static ExecutorMetrics of(TaggedMetricRegistry registry) {
        return new ExecutorMetrics(checkNotNull(registry, "TaggedMetricRegistry"));
    }


    /**
     * For example, submitted("io") builds the name executor.submitted with tag executor=io. A new
     * MetricName is built on every call, and finding or creating the metric is left to the
     * registry.
     */
    Meter submitted(String executor) {
            return registry.meter(MetricName.builder().safeName("executor.submitted").putSafeTags("executor", executor).build());
    }


    Counter running(String executor) {
            return registry.counter(MetricName.builder().safeName("executor.running").putSafeTags("executor", executor).build());
    }

    Meter completed(String executor) {
            return registry.meter(MetricName.builder().safeName("executor.completed").putSafeTags("executor", executor).build());
    }

    Timer duration(String executor) {
                return registry.timer(MetricName.builder().safeName("executor.duration").putSafeTags("executor", executor).build());
    }

    Timer queuedDuration(String executor) {
                return registry.timer(MetricName.builder().safeName("executor.queued-duration").putSafeTags("executor", executor).build());
    }


    Meter scheduledOnce(String executor) {
                return registry.meter(MetricName.builder().safeName("executor.scheduled.once").putSafeTags("executor", executor).build());
    }

    Meter scheduledRepetitively(String executor) {
                return registry.meter(MetricName.builder().safeName("executor.scheduled.repetitively").putSafeTags("executor", executor).build());
    }

    Counter scheduledOverrun(String executor) {
                return registry.counter(MetricName.builder().safeName("executor.scheduled.overrun").putSafeTags("executor", executor).build());
    }

    /**
     * Uses the same single executor tag as the other methods; only the registry call differs,
     * returning a histogram instead of a meter, counter or timer.
     */
    Histogram scheduledPercentOfPeriod(String executor) {
                return registry.histogram(MetricName.builder().safeName("executor.scheduled.percent-of-period").putSafeTags("executor", executor).build());
    }

    @Override
    public String toString() {
        return "ExecutorMetrics{" +
                "registry=" + registry +
                '}';
    }
}
