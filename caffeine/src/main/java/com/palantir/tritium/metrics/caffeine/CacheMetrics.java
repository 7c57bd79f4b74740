/*
 * Builds cache metrics (meters, a timer and gauges) in a tagged metric registry. Each metric name
 * carries the cache name, any per-metric tag, and three fixed tags: javaVersion, libraryName and
 * libraryVersion. Each entry method returns a fresh inner builder whose stage interfaces make
 * callers supply the cache name first, then a result or cause where the metric has one, and only
 * then build. Every builder reads the shared outer registry. Meter and timer builders return the
 * registry's metric for the computed name, while the gauge builders pass a caller-supplied gauge
 * to the registry and return nothing.
 */
package com.palantir.tritium.metrics.caffeine;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.Safe;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class CacheMetrics {

    /**
     * Read once when the class is initialised and shared by every metric name; if the java.version
     * property is absent the tag value becomes "unknown" rather than null.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version", "unknown");

    private static final String LIBRARY_NAME = "tritium";

    /**
     * Fixed tag value written into every metric name built here, alongside the library name.
     */
    private static final String LIBRARY_VERSION = "0.131.0";

    /**
     * Set once at construction and read by every inner builder. The builders are non-static inner
     * classes, so they reach this field through the enclosing instance.
     */
    private final TaggedMetricRegistry registry;

    private CacheMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    /**
     * Rejects a null registry here, with a message naming the registry type, so the failure
     * appears at creation rather than later inside some build call.
     */
    static CacheMetrics of(TaggedMetricRegistry registry) {
        return new CacheMetrics(Preconditions.checkNotNull(registry, "TaggedMetricRegistry"));
    }

    /**
     * Returns a new builder on every call, so each chain has its own cache and result fields. The
     * once-only setter checks never trip across separate chains.
     */
    @CheckReturnValue
    RequestBuilderCacheStage request() {
        return new RequestBuilder();
    }

    @CheckReturnValue
    LoadBuilderCacheStage load() {
        return new LoadBuilder();
    }

    @CheckReturnValue
    EvictionBuilderCacheStage eviction() {
        return new EvictionBuilder();
    }

    @CheckReturnValue
    EvictionWeightBuilderCacheStage evictionWeight() {
        return new EvictionWeightBuilder();
    }

    @CheckReturnValue
    EstimatedSizeBuilderCacheStage estimatedSize() {
        return new EstimatedSizeBuilder();
    }

    @CheckReturnValue
    WeightedSizeBuilderCacheStage weightedSize() {
        return new WeightedSizeBuilder();
    }

    @CheckReturnValue
    MaximumSizeBuilderCacheStage maximumSize() {
        return new MaximumSizeBuilder();
    }

    /**
     * Unlike the other metrics this one has no builder. It asks the registry for a meter under the
     * name computed by the static method below.
     */
    @CheckReturnValue
    Meter statsDisabled(@Safe String cache) {
        return registry.meter(statsDisabledMetricName(cache));
    }

    /**
     * Static so a name can be computed without an instance. The expected-tag count of four matches
     * the four tags put here: cache plus the three fixed ones.
     */
    static MetricName statsDisabledMetricName(@Safe String cache) {
        return MetricName.builderWithExpectedTags(4)
                .safeName("cache.stats.disabled")
                .putSafeTags("cache", cache)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .build();
    }

    @Override
    public String toString() {
        // Only the registry's own string form is shown; builders keep no state on this object.
        return "CacheMetrics{" + "registry=" + registry + "}";
    }

    /**
     * Maps each constant to the lowercase string used as the "result" tag value, so HIT becomes
     * "hit". The private getter is still reachable from the builders because they are nested in
     * the same outer class.
     */
    enum Request_Result {
        HIT("hit"),
        MISS("miss");

        private final String value;

        Request_Result(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }
    }

    interface RequestBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        RequestBuilderResultStage cache(@Safe String cache);
    }

    interface RequestBuilderResultStage {
        /**
         * Whether the request was a HIT or MISS.
         *
         * <p>
         * "result" 
         */
        @CheckReturnValue
        RequestBuildStage result(@Safe Request_Result result);
    }

    interface RequestBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * A single object implements all three stages and each setter returns this. The required order
     * cache, then result, then build is enforced only by the return types of the stage interfaces,
     * not by the class. A caller holding the concrete type could call build before both fields are
     * set.
     */
    private final class RequestBuilder
            implements RequestBuilderCacheStage, RequestBuilderResultStage, RequestBuildStage {
        private String cache;

        private Request_Result result;

        private RequestBuilder() {}

        @Override
        public RequestBuilder cache(@Safe String cache) {
            // The state check runs before the null check. A second call therefore fails with
            // "already set" even when its argument is null, while a first call with null fails as
            // required.
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public RequestBuilder result(@Safe Request_Result result) {
            Preconditions.checkState(this.result == null, "result is already set");
            this.result = Preconditions.checkNotNull(result, "result is required");
            return this;
        }

        @Override
        public Meter build() {
            // Recomputes the name on each call rather than caching it, so the builder holds only
            // the two input fields.
            return registry.meter(buildMetricName());
        }

        @Override
        public MetricName buildMetricName() {
            // Tags are added in alphabetical key order, as in every builder here. Example:
            // cache("users").result(HIT) gives "cache.request" with cache=users, javaVersion,
            // libraryName=tritium, libraryVersion and result=hit, which is five tags and matches
            // the expected count.
            return MetricName.builderWithExpectedTags(5)
                    .safeName("cache.request")
                    .putSafeTags("cache", cache)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("result", result.getValue())
                    .build();
        }
    }

    /**
     * Supplies the "result" tag of the load timer as "success" or "failure", the same way the
     * request result enum does.
     */
    enum Load_Result {
        SUCCESS("success"),
        FAILURE("failure");

        private final String value;

        Load_Result(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }
    }

    interface LoadBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        LoadBuilderResultStage cache(@Safe String cache);
    }

    interface LoadBuilderResultStage {
        /**
         * Whether the load was successful, or a failure.
         *
         * <p>
         * "result" 
         */
        @CheckReturnValue
        LoadBuildStage result(@Safe Load_Result result);
    }

    interface LoadBuildStage {
        @CheckReturnValue
        Timer build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * Same staging and once-only setters as the request builder. The differences are the metric
     * name "cache.load" and a build that returns a Timer from the registry instead of a Meter.
     */
    private final class LoadBuilder implements LoadBuilderCacheStage, LoadBuilderResultStage, LoadBuildStage {
        private String cache;

        private Load_Result result;

        private LoadBuilder() {}

        @Override
        public LoadBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public LoadBuilder result(@Safe Load_Result result) {
            Preconditions.checkState(this.result == null, "result is already set");
            this.result = Preconditions.checkNotNull(result, "result is required");
            return this;
        }

        @Override
        public Timer build() {
            // The timer is looked up by the full tagged name, so each distinct pair of cache and
            // result gives a separate timer.
            return registry.timer(buildMetricName());
        }

        @Override
        public MetricName buildMetricName() {
            return MetricName.builderWithExpectedTags(5)
                    .safeName("cache.load")
                    .putSafeTags("cache", cache)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("result", result.getValue())
                    .build();
        }
    }

    interface EvictionBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        EvictionBuilderCauseStage cache(@Safe String cache);
    }

    interface EvictionBuilderCauseStage {
        /**
         * The eviction cause.
         *
         * <p>
         * "cause" 
         */
        @CheckReturnValue
        EvictionBuildStage cause(@Safe String cause);
    }

    interface EvictionBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * Unlike the request and load builders, the second stage takes a free-form string instead of
     * an enum. Any non-null cause string becomes the tag value unchanged.
     */
    private final class EvictionBuilder implements EvictionBuilderCacheStage, EvictionBuilderCauseStage, EvictionBuildStage {
        private String cache;

        private String cause;

        private EvictionBuilder() {}

        @Override
        public EvictionBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public EvictionBuilder cause(@Safe String cause) {
            // Same order of checks as the cache setter: a repeated call fails on state before the
            // argument is examined.
            Preconditions.checkState(this.cause == null, "cause is already set");
            this.cause = Preconditions.checkNotNull(cause, "cause is required");
            return this;
        }

        @Override
        public Meter build() {
            return registry.meter(buildMetricName());
        }

        @Override
        public MetricName buildMetricName() {
            // Here "cause" sorts between "cache" and "javaVersion", so it is put second. Example:
            // cache("users").cause("SIZE") gives "cache.eviction" with tags cache=users and
            // cause=SIZE plus the three fixed tags.
            return MetricName.builderWithExpectedTags(5)
                    .safeName("cache.eviction")
                    .putSafeTags("cache", cache)
                    .putSafeTags("cause", cause)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .build();
        }
    }

    interface EvictionWeightBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        EvictionWeightBuilderCauseStage cache(@Safe String cache);
    }

    interface EvictionWeightBuilderCauseStage {
        /**
         * The eviction cause.
         *
         * <p>
         * "cause" 
         */
        @CheckReturnValue
        EvictionWeightBuildStage cause(@Safe String cause);
    }

    interface EvictionWeightBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * Shares the eviction builder's tag set and cause handling but uses the name
     * "cache.eviction.weight". The same cache and cause therefore map to two distinct meters, one
     * from each builder.
     */
    private final class EvictionWeightBuilder
            implements EvictionWeightBuilderCacheStage, EvictionWeightBuilderCauseStage, EvictionWeightBuildStage {
        private String cache;

        private String cause;

        private EvictionWeightBuilder() {}

        @Override
        public EvictionWeightBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public EvictionWeightBuilder cause(@Safe String cause) {
            Preconditions.checkState(this.cause == null, "cause is already set");
            this.cause = Preconditions.checkNotNull(cause, "cause is required");
            return this;
        }

        @Override
        public Meter build() {
            return registry.meter(buildMetricName());
        }

        @Override
        public MetricName buildMetricName() {
            return MetricName.builderWithExpectedTags(5)
                    .safeName("cache.eviction.weight")
                    .putSafeTags("cache", cache)
                    .putSafeTags("cause", cause)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .build();
        }
    }

    interface EstimatedSizeBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        EstimatedSizeBuildStage cache(@Safe String cache);
    }

    /**
     * Unlike the meter stages, build takes a caller-supplied gauge and returns void. For that
     * reason it carries no return-value check.
     */
    interface EstimatedSizeBuildStage {
        void build(Gauge<? extends Number> gauge);

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * Has only the cache stage before build. It is the only setter, so the builder goes straight
     * from naming the cache to registering a gauge.
     */
    private final class EstimatedSizeBuilder implements EstimatedSizeBuilderCacheStage, EstimatedSizeBuildStage {
        private String cache;

        private EstimatedSizeBuilder() {}

        @Override
        public EstimatedSizeBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public void build(Gauge<? extends Number> gauge) {
            // Passes the gauge to the registry's registerWithReplacement under the computed name.
            // Building twice for the same cache name targets the same metric name both times.
            registry.registerWithReplacement(buildMetricName(), gauge);
        }

        @Override
        public MetricName buildMetricName() {
            // Four tags, matching the expected count: cache plus the three fixed tags, with no
            // per-metric tag.
            return MetricName.builderWithExpectedTags(4)
                    .safeName("cache.estimated.size")
                    .putSafeTags("cache", cache)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .build();
        }
    }

    interface WeightedSizeBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        WeightedSizeBuildStage cache(@Safe String cache);
    }

    interface WeightedSizeBuildStage {
        void build(Gauge<? extends Number> gauge);

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * Same shape as the estimated-size builder. Only the metric name differs,
     * "cache.weighted.size", so a cache can carry both gauges side by side.
     */
    private final class WeightedSizeBuilder implements WeightedSizeBuilderCacheStage, WeightedSizeBuildStage {
        private String cache;

        private WeightedSizeBuilder() {}

        @Override
        public WeightedSizeBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public void build(Gauge<? extends Number> gauge) {
            // Registers under the weighted-size name through the same replacing call as the other
            // gauge builders.
            registry.registerWithReplacement(buildMetricName(), gauge);
        }

        @Override
        public MetricName buildMetricName() {
            return MetricName.builderWithExpectedTags(4)
                    .safeName("cache.weighted.size")
                    .putSafeTags("cache", cache)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .build();
        }
    }

    interface MaximumSizeBuilderCacheStage {
        /**
         * The cache name.
         *
         * <p>
         * "cache" 
         */
        @CheckReturnValue
        MaximumSizeBuildStage cache(@Safe String cache);
    }

    interface MaximumSizeBuildStage {
        void build(Gauge<? extends Number> gauge);

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * The third gauge builder. It has the same single cache stage and the same four-tag name
     * shape, under "cache.maximum.size".
     */
    private final class MaximumSizeBuilder implements MaximumSizeBuilderCacheStage, MaximumSizeBuildStage {
        private String cache;

        private MaximumSizeBuilder() {}

        @Override
        public MaximumSizeBuilder cache(@Safe String cache) {
            Preconditions.checkState(this.cache == null, "cache is already set");
            this.cache = Preconditions.checkNotNull(cache, "cache is required");
            return this;
        }

        @Override
        public void build(Gauge<? extends Number> gauge) {
            // Same registration path as the other two gauges; only the metric name passed to the
            // registry differs.
            registry.registerWithReplacement(buildMetricName(), gauge);
        }

        @Override
        public MetricName buildMetricName() {
            // Example: cache("users") gives "cache.maximum.size" with tags cache=users,
            // javaVersion, libraryName=tritium and libraryVersion.
            return MetricName.builderWithExpectedTags(4)
                    .safeName("cache.maximum.size")
                    .putSafeTags("cache", cache)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .build();
        }
    }
}
