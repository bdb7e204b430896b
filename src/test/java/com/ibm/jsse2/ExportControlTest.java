/*
 * Tests ExportControl.checkCipherSuites, which refuses by throwing a RuntimeException. Every
 * overload must refuse the default context's socket factory, server socket factory and engine, and
 * pass objects that offer no suites. The answer is remembered in a static map keyed by the suite
 * list, which the second test inspects and plants entries in.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    @Test
    void eachOverloadRefusesOfferedSuitesAndPassesNone() throws Exception {
        // The default SSLContext offers suites, so all three of its objects are expected to be
        // refused.
        SSLContext context = SSLContext.getDefault();
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites(context.getServerSocketFactory()));
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites(context.createSSLEngine()));

        // Only getSupportedCipherSuites is stubbed, and other methods of a Mockito mock return
        // null. These passing cases therefore expect the check to read the supported list.
        SSLSocketFactory socketFactory = mock(SSLSocketFactory.class);
        when(socketFactory.getSupportedCipherSuites()).thenReturn(new String[0]);
        SSLServerSocketFactory serverFactory = mock(SSLServerSocketFactory.class);
        when(serverFactory.getSupportedCipherSuites()).thenReturn(new String[0]);
        SSLEngine engine = mock(SSLEngine.class);
        when(engine.getSupportedCipherSuites()).thenReturn(new String[0]);
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(socketFactory));
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(serverFactory));
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(engine));
    }

    @Test
    @SuppressWarnings("unchecked")
    void answerIsCachedPerSuiteList() throws Exception {
        // suiteCache is a private static field, reached by reflection and cast unchecked to the
        // map type it holds.
        Field field = ExportControl.class.getDeclaredField("suiteCache");
        field.setAccessible(true);
        Map<List<String>, Boolean> cache = (Map<List<String>, Boolean>) field.get(null);
        List<String> suites = List.of("TLS_CACHE_TEST_SUITE");
        SSLSocketFactory factory = mock(SSLSocketFactory.class);
        when(factory.getSupportedCipherSuites()).thenReturn(suites.toArray(new String[0]));

        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(factory));
        // The lookup succeeds because List.equals compares elements, whatever List implementation
        // the check stored as the key.
        assertEquals(Boolean.FALSE, cache.get(suites));
        // the next check of the same list takes the cached answer
        cache.put(suites, Boolean.TRUE);
        try {
            assertDoesNotThrow(() -> ExportControl.checkCipherSuites(factory));
        } finally {
            // The cache is static and outlives this test, so the planted TRUE must be removed;
            // otherwise later checks of this list in the same JVM would pass.
            cache.remove(suites);
        }
    }
}
