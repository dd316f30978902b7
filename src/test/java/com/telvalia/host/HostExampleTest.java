/*
 * Starts the shared test host and calls the settings-reload endpoint over HTTP, expecting the body
 * ok.
 */
package com.telvalia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class HostExampleTest {

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked first because getInputStream throws on an error status, which
        // would hide the code behind an IOException.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return TestHost.read(in);
        }
    }

    @Test
    void startsAndReloadsModuleSettingsOverHttp() throws Exception {
        assertEquals("ok", get(TestHost.url("/rs/webmeter/reloadSetting")));
    }
}
