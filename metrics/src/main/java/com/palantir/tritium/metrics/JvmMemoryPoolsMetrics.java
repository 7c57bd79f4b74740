/*
 * Registers memory-pool gauges in a TaggedMetricRegistry through six parallel staged builders, one
 * per quantity: max, used, committed, init, usage and used-after-gc. Each factory method returns a
 * fresh builder exposed only as its memoryPool stage. memoryPool rejects null, stores the pool
 * name and returns the same object as the build stage, whose build registers the gauge under
 * jvm.memory.pools.<quantity> tagged memoryPool. Builders keep no state besides the pool name and
 * the outer registry, and all six follow the same path, differing only in the safe name.
 */
package com.palantir.tritium.metrics;

import static com.palantir.logsafe.Preconditions.checkNotNull;

import com.codahale.metrics.Gauge;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class JvmMemoryPoolsMetrics {

    private final TaggedMetricRegistry registry;

    /**
     * Reached only through of, which checks the registry for null first.
     */
    private JvmMemoryPoolsMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    public static JvmMemoryPoolsMetrics of(TaggedMetricRegistry registry) {
        return new JvmMemoryPoolsMetrics(checkNotNull(registry, "TaggedMetricRegistry"));
    }

    /**
     * Each call returns a new builder, so two chains never overwrite each other's pool name.
     */
    MaxBuilderMemoryPoolStage max() {
        return new MaxBuilder();
    }

    UsedBuilderMemoryPoolStage used() {
        return new UsedBuilder();
    }

    CommittedBuilderMemoryPoolStage committed() {
        return new CommittedBuilder();
    }

    InitBuilderMemoryPoolStage init() {
        return new InitBuilder();
    }

    UsageBuilderMemoryPoolStage usage() {
        return new UsageBuilder();
    }

    UsedAfterGcBuilderMemoryPoolStage usedAfterGc() {
        return new UsedAfterGcBuilder();
    }

    /**
     * The only way from a factory method to a build stage is through memoryPool, which makes the
     * pool tag required.
     */
    interface MaxBuilderMemoryPoolStage {

        MaxBuildStage memoryPool(String _memoryPool);
    }

    interface UsedBuilderMemoryPoolStage {

        UsedBuildStage memoryPool(String _memoryPool);
    }

    interface CommittedBuilderMemoryPoolStage {

        CommittedBuildStage memoryPool(String _memoryPool);
    }

    interface InitBuilderMemoryPoolStage {

        InitBuildStage memoryPool(String _memoryPool);
    }

    interface UsageBuilderMemoryPoolStage {

        UsageBuildStage memoryPool(String _memoryPool);
    }

    interface UsedAfterGcBuilderMemoryPoolStage {

        UsedAfterGcBuildStage memoryPool(String _memoryPool);
    }

    /**
     * build returns nothing; the gauge is handed to the registry.
     */
    interface MaxBuildStage {


        void build(Gauge<?> gauge);
    }

    interface UsedBuildStage {


        void build(Gauge<?> gauge);
    }

    interface CommittedBuildStage {


        void build(Gauge<?> gauge);
    }

    interface InitBuildStage {


        void build(Gauge<?> gauge);
    }

    interface UsageBuildStage {


        void build(Gauge<?> gauge);
    }

    interface UsedAfterGcBuildStage {


        void build(Gauge<?> gauge);
    }

    /**
     * Implements both stages of one chain. memoryPool returns this, typed as the concrete class so
     * it fits the build stage the interface promises.
     */
    private final class MaxBuilder implements MaxBuilderMemoryPoolStage, MaxBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    // For memoryPool("Metaspace") then build(g), g is passed to
                    // registerWithReplacement under jvm.memory.pools.max with tag
                    // memoryPool=Metaspace.
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.max").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public MaxBuilder memoryPool(String _memoryPool) {
            // checkNotNull throws on null with the given message, so a pool name that reaches
            // build through the stages is never null.
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    private final class UsedBuilder implements UsedBuilderMemoryPoolStage, UsedBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.used").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public UsedBuilder memoryPool(String _memoryPool) {
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    private final class CommittedBuilder implements CommittedBuilderMemoryPoolStage, CommittedBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.committed").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public CommittedBuilder memoryPool(String _memoryPool) {
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    private final class InitBuilder implements InitBuilderMemoryPoolStage, InitBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.init").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public InitBuilder memoryPool(String _memoryPool) {
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    private final class UsageBuilder implements UsageBuilderMemoryPoolStage, UsageBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    // usage differs from used only in the safe name, jvm.memory.pools.usage; what
                    // the gauge reports is up to the caller.
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.usage").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public UsageBuilder memoryPool(String _memoryPool) {
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    private final class UsedAfterGcBuilder implements UsedAfterGcBuilderMemoryPoolStage, UsedAfterGcBuildStage {

        private String memoryPool;


        @Override
        public void build(Gauge<?> gauge) {
                    // Hyphenated safe name jvm.memory.pools.used-after-gc; the tag key stays
                    // memoryPool as in the other five builders.
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.memory.pools.used-after-gc").putSafeTags("memoryPool", memoryPool).build(), gauge);
        }


        @Override
        public UsedAfterGcBuilder memoryPool(String _memoryPool) {
            memoryPool = checkNotNull(_memoryPool, "memoryPool is required");
            return this;
        }

    }

    @Override
    public String toString() {
        // Shows the registry's own toString, since the registry is the only field.
        return "JvmMemoryPoolsMetrics{" +
                "registry=" + registry +
                '}';
    }
}
