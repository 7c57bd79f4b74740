package com.palantir.tritium.metrics.registry;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Timer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Keeps metrics by MetricName. Meters, counters, timers and histograms are made on first use and
 * then shared, one object per name; gauges are registered by the caller and replace what was there.
 */
public final class TaggedMetricRegistry {

    private final ConcurrentMap<MetricName, Metric> metrics = new ConcurrentHashMap<>();

    public Meter meter(MetricName metricName) {
        return getOrAdd(metricName, Meter.class, Meter::new);
    }

    public Counter counter(MetricName metricName) {
        return getOrAdd(metricName, Counter.class, Counter::new);
    }

    public Timer timer(MetricName metricName) {
        return getOrAdd(metricName, Timer.class, Timer::new);
    }

    public Histogram histogram(MetricName metricName) {
        return getOrAdd(metricName, Histogram.class, () -> new Histogram(new ExponentiallyDecayingReservoir()));
    }

    public void registerWithReplacement(MetricName metricName, Gauge<?> gauge) {
        metrics.put(metricName, gauge);
    }

    /** A read-only view of every metric registered, by name. */
    public Map<MetricName, Metric> getMetrics() {
        return Collections.unmodifiableMap(metrics);
    }

    private <T extends Metric> T getOrAdd(MetricName metricName, Class<T> type, Supplier<T> metric) {
        return type.cast(metrics.computeIfAbsent(metricName, _metricName -> metric.get()));
    }
}
