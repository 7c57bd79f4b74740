/*
 * Registers garbage-collector gauges in a TaggedMetricRegistry through small staged builders.
 * count() and time() each return a new builder whose first stage offers only collector, which
 * stores the name and returns the build stage. build then registers the gauge under jvm.gc.count
 * or jvm.gc.time, tagged with that collector. The stage interfaces make collector a required call
 * before build, and builders share nothing but the outer registry.
 */
package com.palantir.tritium.metrics;

import static com.palantir.logsafe.Preconditions.checkNotNull;

import com.codahale.metrics.Gauge;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class JvmGcMetrics {

    private final TaggedMetricRegistry registry;

    private JvmGcMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    public static JvmGcMetrics of(TaggedMetricRegistry registry) {
        return new JvmGcMetrics(checkNotNull(registry, "TaggedMetricRegistry"));
    }

    CountBuilderCollectorStage count() {
        return new CountBuilder();
    }

    TimeBuilderCollectorStage time() {
        return new TimeBuilder();
    }

    /**
     * First stage: its only method yields the build stage, so build cannot be reached without
     * naming a collector.
     */
    interface CountBuilderCollectorStage {

        CountBuildStage collector(String _collector);
    }

    interface TimeBuilderCollectorStage {

        TimeBuildStage collector(String _collector);
    }

    interface CountBuildStage {


        void build(Gauge<?> gauge);
    }

    interface TimeBuildStage {


        void build(Gauge<?> gauge);
    }

    /**
     * Serves as both stages and returns itself from collector, so the field set there is the one
     * build reads.
     */
    private final class CountBuilder implements CountBuilderCollectorStage, CountBuildStage {

        private String collector;


        @Override
        public void build(Gauge<?> gauge) {
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.gc.count").putSafeTags("collector", collector).build(), gauge);
        }


        @Override
        public CountBuilder collector(String _collector) {
            collector = checkNotNull(_collector, "collector is required");
            return this;
        }

    }

    private final class TimeBuilder implements TimeBuilderCollectorStage, TimeBuildStage {

        private String collector;


        @Override
        public void build(Gauge<?> gauge) {
                    registry.registerWithReplacement(MetricName.builder().safeName("jvm.gc.time").putSafeTags("collector", collector).build(), gauge);
        }


        @Override
        public TimeBuilder collector(String _collector) {
            collector = checkNotNull(_collector, "collector is required");
            return this;
        }

    }

    @Override
    public String toString() {
        return "JvmGcMetrics{" +
                "registry=" + registry +
                '}';
    }
}
