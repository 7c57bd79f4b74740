/*
 * Registers caller-supplied gauges for JVM memory figures in a tagged metric registry under fixed
 * metric names. Each instance method builds its name through the matching static name method and
 * hands the gauge to registerWithReplacement. Every name carries the same two safe tags, library
 * name and library version, and both values are fixed when the class loads. The static name
 * methods need no instance, so other code can rebuild the exact name used at registration. The
 * class holds only the registry and computes no gauge values itself.
 */
package com.palantir.tritium.metrics.jvm;

import com.codahale.metrics.Gauge;
import com.palantir.logsafe.Preconditions;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Optional;

final class JvmMemoryMetrics {

    private static final String LIBRARY_NAME = "tritium";
    /**
     * Read from the package's implementation version, which normally comes from the jar manifest;
     * when it is absent, for example when classes run outside a versioned jar, the tag becomes
     * "unknown" instead of null.
     */
    private static final String LIBRARY_VERSION =
            Optional.ofNullable(JvmMemoryMetrics.class.getPackage().getImplementationVersion())
                    .orElse("unknown");
    /**
     * Set once through the factory and never null, so the registration methods can use it without
     * checks.
     */
    private final TaggedMetricRegistry registry;

    /**
     * Private so that every instance passes through the null check in of.
     */
    private JvmMemoryMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    /**
     * Rejects a null registry here with a message naming the argument, instead of deferring the
     * failure to the first registration call.
     */
    public static JvmMemoryMetrics of(TaggedMetricRegistry registry) {
        return new JvmMemoryMetrics(Preconditions.checkNotNull(registry, "TaggedMetricRegistry"));
    }

    /**
     * The gauge is typed with a wildcard, so nothing here checks what kind of value it reports;
     * the name alone tells readers it covers total initial memory.
     */
    void totalInit(Gauge<?> gauge) {
        registry.registerWithReplacement(totalInitMetricName(), gauge);
    }

    /**
     * Builds a new MetricName on each call from the same safe name and tags, so repeated calls
     * give equal names that match the one used at registration.
     */
    static MetricName totalInitMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.total.init")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    /**
     * Pairs with totalUsedMetricName; every register method follows this pattern with its own name
     * method, so adding a metric means adding both halves.
     */
    void totalUsed(Gauge<?> gauge) {
        registry.registerWithReplacement(totalUsedMetricName(), gauge);
    }

    static MetricName totalUsedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.total.used")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void totalMax(Gauge<?> gauge) {
        registry.registerWithReplacement(totalMaxMetricName(), gauge);
    }

    static MetricName totalMaxMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.total.max")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    /**
     * Reuses the shared tags, so this name differs from the other total names only in its safe
     * name.
     */
    void totalCommitted(Gauge<?> gauge) {
        registry.registerWithReplacement(totalCommittedMetricName(), gauge);
    }

    static MetricName totalCommittedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.total.committed")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void heapInit(Gauge<?> gauge) {
        registry.registerWithReplacement(heapInitMetricName(), gauge);
    }

    static MetricName heapInitMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.heap.init")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    /**
     * Registered under a different name from heapUsage below, so a caller may supply both gauges
     * without one replacing the other.
     */
    void heapUsed(Gauge<?> gauge) {
        registry.registerWithReplacement(heapUsedMetricName(), gauge);
    }

    static MetricName heapUsedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.heap.used")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void heapMax(Gauge<?> gauge) {
        registry.registerWithReplacement(heapMaxMetricName(), gauge);
    }

    static MetricName heapMaxMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.heap.max")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void heapCommitted(Gauge<?> gauge) {
        registry.registerWithReplacement(heapCommittedMetricName(), gauge);
    }

    static MetricName heapCommittedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.heap.committed")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    /**
     * Kept apart from heapUsed by name only; the wildcard gauge type does not say whether the
     * value is a ratio or a byte count.
     */
    void heapUsage(Gauge<?> gauge) {
        registry.registerWithReplacement(heapUsageMetricName(), gauge);
    }

    static MetricName heapUsageMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.heap.usage")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void nonHeapInit(Gauge<?> gauge) {
        registry.registerWithReplacement(nonHeapInitMetricName(), gauge);
    }

    /**
     * Uses "non-heap" with a hyphen in the safe name, unlike the camel-case method names, so
     * queries must spell it that way.
     */
    static MetricName nonHeapInitMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.non-heap.init")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void nonHeapUsed(Gauge<?> gauge) {
        registry.registerWithReplacement(nonHeapUsedMetricName(), gauge);
    }

    static MetricName nonHeapUsedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.non-heap.used")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void nonHeapMax(Gauge<?> gauge) {
        registry.registerWithReplacement(nonHeapMaxMetricName(), gauge);
    }

    static MetricName nonHeapMaxMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.non-heap.max")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    void nonHeapCommitted(Gauge<?> gauge) {
        registry.registerWithReplacement(nonHeapCommittedMetricName(), gauge);
    }

    static MetricName nonHeapCommittedMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.non-heap.committed")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    /**
     * Like heapUsage, distinguished from nonHeapUsed only by the safe name.
     */
    void nonHeapUsage(Gauge<?> gauge) {
        registry.registerWithReplacement(nonHeapUsageMetricName(), gauge);
    }

    static MetricName nonHeapUsageMetricName() {
        return MetricName.builder()
                .safeName("jvm.memory.non-heap.usage")
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    @Override
    public String toString() {
        // Shows only the registry through its own toString; no gauge values or names appear.
        return "JvmMemoryMetrics{" + "registry=" + registry + '}';
    }
}
