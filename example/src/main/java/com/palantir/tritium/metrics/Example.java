/*
 * Builds one TaggedMetricRegistry and passes it in turn through the executor, TLS, GC,
 * memory-pool, cache and JVM memory metric helpers, marking meters and registering gauges that
 * read the running JVM's MXBeans. It then prints every metric sorted by name string, one per line,
 * as the name followed by the gauge value or the count. ExampleTest matches lines of that printed
 * form.
 */
package com.palantir.tritium.metrics;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.palantir.tritium.metrics.caffeine.CacheExample;
import com.palantir.tritium.metrics.jvm.JvmMemoryExample;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.time.Duration;
import java.util.Comparator;

/**
 * Drives each class of the three parts once against one registry, then prints every registered
 * metric with its count or gauge value.
 */
public final class Example {

    private Example() {}

    public static void main(String[] args) {
        TaggedMetricRegistry registry = new TaggedMetricRegistry();

        ExecutorMetrics executors = ExecutorMetrics.of(registry);
        executors.submitted("worker").mark();
        executors.queuedDuration("worker").update(Duration.ofMillis(2));
        // Running is raised before the timed task and lowered after it, so the counter is back to
        // 0 by the time it is printed.
        executors.running("worker").inc();
        // Timer.time(Runnable) records one update around the println, so executor.duration prints
        // a count of 1.
        executors.duration("worker").time(() -> System.out.println("worker ran a task"));
        executors.running("worker").dec();
        executors.completed("worker").mark();
        executors.scheduledOnce("scheduler").mark();

        TlsMetrics.of(registry).handshake().context("server").cipher("TLS_AES_128_GCM_SHA256").protocol("TLSv1.3").build().mark();

        JvmGcMetrics gc = JvmGcMetrics.of(registry);
        // Each collector gets one count gauge and one time gauge, tagged with its name. The method
        // references read the bean on every getValue, so the printed values are those at print
        // time.
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            gc.count().collector(collector.getName()).build(collector::getCollectionCount);
            gc.time().collector(collector.getName()).build(collector::getCollectionTime);
        }

        JvmMemoryPoolsMetrics pools = JvmMemoryPoolsMetrics.of(registry);
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            // Each lambda captures pool and calls getUsage on every read, not once at
            // registration.
            pools.max().memoryPool(name).build(() -> pool.getUsage().getMax());
            pools.used().memoryPool(name).build(() -> pool.getUsage().getUsed());
            pools.committed().memoryPool(name).build(() -> pool.getUsage().getCommitted());
            pools.init().memoryPool(name).build(() -> pool.getUsage().getInit());
            // Usage is used over committed as a double: for example, used 30 and committed 120
            // give 0.25. A committed value of 0 yields NaN or Infinity, not an exception.
            pools.usage().memoryPool(name).build(() -> (double) pool.getUsage().getUsed() / pool.getUsage().getCommitted());
            // MemoryPoolMXBean.getCollectionUsage returns null for pools that do not support it,
            // so only the other pools get a used-after-gc gauge.
            if (pool.getCollectionUsage() != null) {
                pools.usedAfterGc().memoryPool(name).build(() -> pool.getCollectionUsage().getUsed());
            }
        }

        CacheExample.run(registry);
        JvmMemoryExample.run(registry);

        // Keys are sorted by their toString, which is the safe name followed by the sorted tags,
        // so the print order is the same from run to run.
        registry.getMetrics().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .forEach(entry -> System.out.println(entry.getKey() + " " + value(entry.getValue())));
    }

    private static Object value(Metric metric) {
        // Gauges print their value. Everything else is cast to Counting, which the meters,
        // counters and timers registered here all implement.
        return metric instanceof Gauge<?> gauge ? gauge.getValue() : ((Counting) metric).getCount();
    }
}
