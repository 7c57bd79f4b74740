/*
 * Provides the TLS handshake meter from a TaggedMetricRegistry, keyed by three tags. handshake()
 * returns a fresh builder typed as its context stage. The stage interfaces then require context,
 * cipher and protocol in that order, each rejecting null. Only after that can build ask the
 * registry for the meter named tls.handshake with all three tags.
 */
package com.palantir.tritium.metrics;

import static com.palantir.logsafe.Preconditions.checkNotNull;

import com.codahale.metrics.Meter;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class TlsMetrics {

    private final TaggedMetricRegistry registry;

    private TlsMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    public static TlsMetrics of(TaggedMetricRegistry registry) {
        return new TlsMetrics(checkNotNull(registry, "TaggedMetricRegistry"));
    }

    HandshakeBuilderContextStage handshake() {
        return new HandshakeBuilder();
    }

    interface HandshakeBuilderContextStage {

        HandshakeBuilderCipherStage context(String _context);
    }

    interface HandshakeBuilderCipherStage {

        HandshakeBuilderProtocolStage cipher(String _cipher);
    }

    interface HandshakeBuilderProtocolStage {

        HandshakeBuildStage protocol(String _protocol);
    }

    interface HandshakeBuildStage {


        Meter build();
    }

    /**
     * One object plays all four stages, and each setter returns this, so the three fields filled
     * in order are the ones build reads.
     */
    private final class HandshakeBuilder implements HandshakeBuilderContextStage, HandshakeBuilderCipherStage, HandshakeBuilderProtocolStage, HandshakeBuildStage {

        private String context;
        private String cipher;
        private String protocol;


        /**
         * For context("server"), cipher("TLS_AES_128_GCM_SHA256") and protocol("TLSv1.3"), the
         * name is tls.handshake with those three tag values.
         */
        @Override
        public Meter build() {
            return registry.meter(MetricName.builder().safeName("tls.handshake").putSafeTags("context", context).putSafeTags("cipher", cipher).putSafeTags("protocol", protocol).build());
        }


        @Override
        public HandshakeBuilder context(String _context) {
            context = checkNotNull(_context, "context is required");
            return this;
        }

        @Override
        public HandshakeBuilder cipher(String _cipher) {
            cipher = checkNotNull(_cipher, "cipher is required");
            return this;
        }

        @Override
        public HandshakeBuilder protocol(String _protocol) {
            protocol = checkNotNull(_protocol, "protocol is required");
            return this;
        }

    }

    @Override
    public String toString() {
        return "TlsMetrics{" +
                "registry=" + registry +
                '}';
    }
}
