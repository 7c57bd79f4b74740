/*
 * Registers three size gauges for the "users" cache over a HashMap, then records one miss, one
 * timed load, one hit, one explicit removal and one stats-disabled mark through CacheMetrics on
 * the caller's registry. The size gauges read the map only when asked, so when printed after run
 * returns they see one entry, "bob".
 */
package com.palantir.tritium.metrics.caffeine;

import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.util.HashMap;
import java.util.Map;

/** Records a miss, a load, a hit and an eviction on a small map used as the "users" cache. */
public final class CacheExample {

    private static final int MAXIMUM_SIZE = 100;

    private CacheExample() {}

    public static void run(TaggedMetricRegistry registry) {
        CacheMetrics metrics = CacheMetrics.of(registry);
        Map<String, String> users = new HashMap<>();
        // Estimated and weighted size both read users.size, so they always report the same number;
        // the maximum is the fixed constant.
        metrics.estimatedSize().cache("users").build(users::size);
        metrics.weightedSize().cache("users").build(users::size);
        metrics.maximumSize().cache("users").build(() -> MAXIMUM_SIZE);

        metrics.request().cache("users").result(CacheMetrics.Request_Result.MISS).build().mark();
        // The load timer wraps the put, so its count becomes 1 and "alice" is in the map once time
        // returns.
        metrics.load().cache("users").result(CacheMetrics.Load_Result.SUCCESS).build()
                .time(() -> {
                    users.put("alice", "Alice");
                });
        metrics.request().cache("users").result(CacheMetrics.Request_Result.HIT).build().mark();
        users.put("bob", "Bob");
        // Removing "alice" is recorded on both eviction meters with cause "EXPLICIT", each mark
        // adding one.
        users.remove("alice");
        metrics.eviction().cache("users").cause("EXPLICIT").build().mark();
        metrics.evictionWeight().cache("users").cause("EXPLICIT").build().mark();
        metrics.statsDisabled("users").mark();
    }
}
