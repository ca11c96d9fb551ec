/*
 * Drives the command-line application end to end against a stub OAuth server, started once per
 * class as a python3 process. Each run builds a fresh service. When signIn is true, its
 * openBrowser fetches the authorization URL and follows redirects, so a redirect from the stub
 * reaches the local callback server. When signIn is false, nothing calls back and the two-second
 * timeout fires. Captured output is checked for the printed token JSON and for error messages.
 */
package com.elverel.oauth.cli;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.oauth.service.OAuthService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

import picocli.CommandLine;

@ExtendWith(OutputCaptureExtension.class)
class OAuthCliApplicationTest {
    private static Process s_stub;
    private static String s_stubUrl;

    @BeforeAll
    static void startStub() throws IOException {
        s_stub = new ProcessBuilder("python3", "stubs/oauth_server.py", "0").start();
        // The stub is given port 0. Its first stdout line, after the prefix listening on, names
        // the port it bound, and the read blocks until that line appears.
        String line = new BufferedReader(new InputStreamReader(s_stub.getInputStream())).readLine();
        s_stubUrl = "http://127.0.0.1:" + line.substring("listening on ".length());
    }

    @AfterAll
    static void stopStub() {
        s_stub.destroy();
    }

    /**
     * Returns the exit code from picocli. The service, its timeout and the application's service
     * field are set by reflection, since no Spring context runs here.
     */
    private static Integer run(boolean signIn, String... args) {
        OAuthService service = new OAuthService() {
            @Override
            protected void openBrowser(URI uri) {
                if (signIn) {
                    // Sent without waiting, so initialAuthorization goes straight on to poll for
                    // the callback.
                    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                            .sendAsync(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
                }
            }
        };
        // Two seconds keeps the timeout test short.
        ReflectionTestUtils.setField(service, "m_timeoutSeconds", 2L);
        OAuthCliApplication app = new OAuthCliApplication();
        ReflectionTestUtils.setField(app, "m_service", service);
        return CommandLine.call(app, System.err, args);
    }

    @Test
    void builtInConfigSignsIn(CapturedOutput output) {
        // Expects exit code 0 and token JSON whose scope matches the value given with -s.
        assertEquals(0, run(true, "snowflake", "-i", s_stubUrl, "-s", "refresh_token session:role:any"));
        assertThat(output.getOut()).contains("\"access_token\"", "\"scope\":\"refresh_token session:role:any\"");
    }

    @Test
    void pluginConfigWithPropertiesFile(@TempDir Path dir, CapturedOutput output) throws IOException {
        // The plugin config carries absolute auth and token URIs, so no instance URL is needed.
        // Its redirect port 55556 must be free.
        Path config = Files.writeString(dir.resolve("config.xml"), "<pluginOAuthConfig><dbclass>acme</dbclass><oauthConfigId>corp</oauthConfigId>"
                + "<redirectUri>http://localhost:55556/cb</redirectUri><authUri>" + s_stubUrl + "/a</authUri>"
                + "<tokenUri>" + s_stubUrl + "/t</tokenUri></pluginOAuthConfig>");
        Path props = Files.writeString(dir.resolve("p.properties"), "scopes=read write\nrole=dba");
        // Entries from the properties file reach the output: scopes as the requested scope and
        // role as an attribute, next to the config id from the XML.
        assertEquals(0, run(true, config.toString(), "-p", props.toString()));
        assertThat(output.getOut()).contains("\"oauth-config-id\":\"corp\"", "\"scope\":\"read write\"", "\"role\":\"dba\"");
    }

    @Test
    void failuresExitOne(@TempDir Path dir, CapturedOutput output) throws IOException {
        // Three failures each exit with 1: an unknown class, an XML file that does not parse, and
        // a built-in config run without the -i instance URL.
        assertEquals(1, run(true, "nosuch"));
        assertEquals(1, run(true, Files.writeString(dir.resolve("bad.xml"), "<a>").toString()));
        assertEquals(1, run(true, "snowflake"));
        assertThat(output.getErr()).contains("OAuth config not found for nosuch", "Failed to parse OAuth config",
                "An instance URL is required for snowflake");
    }

    @Test
    void noCallbackTimesOut(CapturedOutput output) {
        // Without sign-in no callback arrives, so the run reports a timeout and exits with 2.
        assertEquals(2, run(false, "snowflake", "-i", s_stubUrl));
        assertThat(output.getErr()).contains("Authorization timed out");
    }
}
