/*
 * Builds the handshake meter with its tags set in the order context, cipher, protocol. The
 * expected name puts them in the reverse order and still matches, because MetricName compares the
 * sorted tag set.
 */
package com.palantir.tritium.metrics;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.codahale.metrics.Meter;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import org.junit.jupiter.api.Test;

class TlsMetricsTest {

    @Test
    void handshakeMeterIsTaggedWithAllThree() {
        TaggedMetricRegistry registry = new TaggedMetricRegistry();
        Meter meter = TlsMetrics.of(registry).handshake().context("server").cipher("TLS_AES_128_GCM_SHA256").protocol("TLSv1.3").build();

        MetricName expected = MetricName.builder().safeName("tls.handshake").putSafeTags("protocol", "TLSv1.3")
                .putSafeTags("cipher", "TLS_AES_128_GCM_SHA256").putSafeTags("context", "server").build();
        // assertSame shows that build returned the registered meter itself.
        assertSame(meter, registry.getMetrics().get(expected));
    }
}
