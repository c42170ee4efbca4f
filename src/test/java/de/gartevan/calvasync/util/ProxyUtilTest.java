/*
 * Checks that ProxyUtil takes the proxy the default ProxySelector picks for a URL and stores its
 * host and port in the HTTPS proxy system properties.
 */
package de.gartevan.calvasync.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyUtilTest {

    @Test
    void proxyFromPacScriptIsInstalled(@TempDir final Path dir) throws Exception {
        // The PAC script returns the same proxy for every URL and host.
        final Path pac = Files.writeString(dir.resolve("proxy.pac"),
                "function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:3128\"; }");
        // The previous selector is restored in finally, and the proxy properties are cleared, so
        // later tests in this JVM do not go through the proxy.
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new PacProxySelector(new UrlPacScriptSource(pac.toUri().toString())));
        try {
            // Because the URL is https, the HTTPS host and port properties are the ones checked.
            ProxyUtil.useProxyFromDefaultProxySelector("https://cmis.example.org/cmis/browser");

            assertEquals("127.0.0.1", System.getProperty(ProxyUtil.PROP_HTTPS_HOST));
            assertEquals("3128", System.getProperty(ProxyUtil.PROP_HTTPS_PORT));
        } finally {
            ProxySelector.setDefault(previous);
            ProxyUtil.clearProxySettings();
        }
    }
}
