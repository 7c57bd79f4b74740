/*
 * Runs Example.main with System.out swapped for an in-memory stream, then checks that lines from
 * the executor, TLS, cache and JVM memory metrics appear in the captured output.
 */
package com.palantir.tritium.metrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void printsTheMetricsOfAllThreeParts() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer, and the finally block restores the real
        // stream even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String lines = printed.toString();
        // The surrounding newlines pin a whole line; the leading one is present because cache
        // metrics sort before it.
        assertTrue(lines.contains("\nexecutor.submitted{executor=worker} 1\n"), lines);
        // Tags print in key order because MetricName keeps them in a TreeMap, not in the order the
        // builder set them.
        assertTrue(lines.contains("\ntls.handshake{cipher=TLS_AES_128_GCM_SHA256, context=server, protocol=TLSv1.3} 1\n"), lines);
        assertTrue(lines.contains("result=hit} 1\n"), lines);
        // Matching stops at "libraryVersion=", leaving out that tag's value and the heap reading,
        // which vary between runs.
        assertTrue(lines.contains("\njvm.memory.heap.used{libraryName=tritium, libraryVersion="), lines);
    }
}
