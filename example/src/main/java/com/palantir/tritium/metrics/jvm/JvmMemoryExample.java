/*
 * Registers fourteen JVM memory gauges through JvmMemoryMetrics. Each is a lambda over the
 * MemoryMXBean, so every read takes fresh heap and non-heap MemoryUsage values. The total gauges
 * add the heap and non-heap figures, and the usage gauges divide used by committed.
 */
package com.palantir.tritium.metrics.jvm;

import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/** Registers the JVM memory gauges, read from the running JVM's MemoryMXBean. */
public final class JvmMemoryExample {

    private JvmMemoryExample() {}

    public static void run(TaggedMetricRegistry registry) {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        JvmMemoryMetrics metrics = JvmMemoryMetrics.of(registry);
        // Heap and non-heap usage are fetched by separate calls on each read, so one sum can
        // combine two slightly different moments.
        metrics.totalInit(() -> memory.getHeapMemoryUsage().getInit() + memory.getNonHeapMemoryUsage().getInit());
        metrics.totalUsed(() -> memory.getHeapMemoryUsage().getUsed() + memory.getNonHeapMemoryUsage().getUsed());
        // MemoryUsage.getMax returns -1 when the maximum is undefined. When the non-heap max is
        // -1, the total reports -1 instead of adding it: heap max 4096 with non-heap -1 gives -1,
        // not 4095.
        metrics.totalMax(() -> memory.getNonHeapMemoryUsage().getMax() == -1
                ? -1
                : memory.getHeapMemoryUsage().getMax() + memory.getNonHeapMemoryUsage().getMax());
        metrics.totalCommitted(() -> memory.getHeapMemoryUsage().getCommitted() + memory.getNonHeapMemoryUsage().getCommitted());
        metrics.heapInit(() -> memory.getHeapMemoryUsage().getInit());
        metrics.heapUsed(() -> memory.getHeapMemoryUsage().getUsed());
        metrics.heapMax(() -> memory.getHeapMemoryUsage().getMax());
        metrics.heapCommitted(() -> memory.getHeapMemoryUsage().getCommitted());
        metrics.heapUsage(() -> usage(memory.getHeapMemoryUsage()));
        metrics.nonHeapInit(() -> memory.getNonHeapMemoryUsage().getInit());
        metrics.nonHeapUsed(() -> memory.getNonHeapMemoryUsage().getUsed());
        metrics.nonHeapMax(() -> memory.getNonHeapMemoryUsage().getMax());
        metrics.nonHeapCommitted(() -> memory.getNonHeapMemoryUsage().getCommitted());
        metrics.nonHeapUsage(() -> usage(memory.getNonHeapMemoryUsage()));
    }

    /** Used over committed memory: max may be undefined (-1), committed never is. */
    private static double usage(MemoryUsage usage) {
        // For example, used 50 and committed 200 give 0.25. Committed 0 would yield NaN or
        // Infinity, not an exception.
        return (double) usage.getUsed() / usage.getCommitted();
    }
}
