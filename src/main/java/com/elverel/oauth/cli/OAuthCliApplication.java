/*
 * Runs a one-shot OAuth authorization from the command line. Spring Boot starts the application,
 * then the CommandLineRunner hook hands the raw arguments to picocli, which fills the option
 * fields and invokes call(). call() builds a map of connection attributes in a fixed order
 * (desktop client marker, properties file, config argument, then command-line overrides), so a
 * later source overwrites an earlier one. It passes the map to the injected OAuthService and
 * prints the returned map as JSON. The exit code is 0 on success, 2 on a timeout and 1 on any
 * other error caught in call().
 */
package com.elverel.oauth.cli;

import com.google.gson.Gson;
import com.elverel.oauth.configs.PluginOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.service.OAuthService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

import picocli.CommandLine;

@SpringBootApplication
@ComponentScan(basePackages = {"com.elverel.oauth", "com.elverel.grpc"})
@CommandLine.Command(name = "oauthcmd", versionProvider = OAuthCliApplication.ManifestVersionProvider.class,
        description = "Command line tool for running OAuth authorization flow.")
public class OAuthCliApplication implements Callable<Integer>, CommandLineRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthCliApplication.class);

    // Injected by Spring before run() is invoked; call() relies on it for both plugin registration
    // and the authorization itself.
    @Autowired
    private OAuthService m_service;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true,
            description = "Show this help message and exit.")
    private boolean m_helpRequested;

    @CommandLine.Option(names = {"-V", "--version"}, versionHelp = true,
            description = "Print version information and exit.")
    private boolean m_versionRequested;

    // Positional argument that is tried first as a file path and, only if no such file exists, as
    // a connector class name.
    @CommandLine.Parameters(index = "0",
            description = "Either a connector class name for a built-in config or path to an OAuth config file for external config.")
    private String m_oauthConfig;

    @CommandLine.Option(names = {"-i", "--instance-url"},
            description = "Override the instance URL for a built-in OAuth config, if allowed.")
    private String m_instanceUrl;

    @CommandLine.Option(names = {"-s", "--scopes"},
            description = "Override the scopes for a built-in OAuth config.")
    private String m_scopes;

    @CommandLine.Option(names = {"-p", "--properties-file"},
            description = "Path to properties file for specifying options such as " +
                    "instance-url or scopes.")
    private String m_clientPropsFile;

    public static void main(String[] args) {
        // These system properties are set before SpringApplication.run so that Spring reads them
        // during startup; headless is turned off so AWT classes may use a display.
        System.setProperty("logging.file.name", "oauth-cli.log");
        System.setProperty("logging.level.root", "INFO");
        System.setProperty("spring.main.banner-mode", "off");
        System.setProperty("java.awt.headless", "false");
        SpringApplication.run(OAuthCliApplication.class, args);
    }

    @Override
    public void run(String... args) {
        // picocli parses the arguments into this same Spring-managed instance and then calls
        // call(); a null result is turned into exit code 1.
        Integer exitCode = CommandLine.call(this, System.err, args);
        System.exit(exitCode != null ? exitCode : 1);
    }

    @Override
    public Integer call() {
        Map<String, String> connectionAttrs = new HashMap<>();
        // set the oauth-client to desktop
        connectionAttrs.put("oauth-client", "desktop");
        // Runs outside the try, so a failure loading the file escapes this method instead of being
        // mapped to exit code 1 by the handlers below.
        readPropertiesFile(m_clientPropsFile, connectionAttrs);
        try {
            setupOAuthConfig(connectionAttrs, m_oauthConfig);
            // These overrides are applied after the file and the config setup, so for example a
            // file value instanceurl=A is replaced when -i B is given.
            if (StringUtils.isNotBlank(m_instanceUrl)) {
                connectionAttrs.put("instanceurl", m_instanceUrl);
            }
            if (StringUtils.isNotBlank(m_scopes)) {
                connectionAttrs.put("oauth-scopes", m_scopes);
            }
            Map<String, String> result = m_service.initialAuthorization(connectionAttrs);
            System.out.println(new Gson().toJson(result));
            return 0;
        } catch (TimeoutException e) {
            LOGGER.error("Authorization timed out", e);
            System.err.println("Authorization timed out: " + e.getMessage());
            return 2;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            System.err.println("Unexpected error: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Setup the OAuth config and register it if it is a plugin,
     * either way add the class (and, for a plugin, the config id) to the connection attributes.
     */
    private void setupOAuthConfig(Map<String, String> connectionAttrs, String oauthConfigParam)
            throws IOException {
        // A relative class name that happens to match a file in the working directory is read as a
        // config file.
        if (Files.exists(Paths.get(oauthConfigParam))) {
            String xml = new String(Files.readAllBytes(Paths.get(oauthConfigParam)),
                    StandardCharsets.UTF_8);
            final IOAuthConfig oauthConfig = OAuthConfigRegistry.parseOAuthConfig(xml);
            if (oauthConfig == null) {
                throw new IllegalArgumentException("Failed to parse OAuth config");
            }
            // Missing class or id values become empty strings, and the formatted id is built from
            // whatever remains.
            String dsClass = oauthConfig.getDbClass().orElse("");
            String oauthConfigId = ((PluginOAuthConfig) oauthConfig).getOAuthConfigId().orElse("");
            String formattedId = OAuthConfigRegistry.formatConfigId(dsClass, oauthConfigId);
            // Registering the XML under the formatted id lets the service resolve the plugin later
            // from the class and oauth-config-id attributes put below.
            m_service.registerPluginOAuth(formattedId, xml);
            connectionAttrs.put("class", dsClass);
            connectionAttrs.put("oauth-config-id", oauthConfigId);
        } else {
            // The looked-up config is only checked for null; the attributes receive the argument
            // itself as the class.
            IOAuthConfig oauthConfig = OAuthConfigRegistry
                    .getOAuthConfig(oauthConfigParam, "");
            if (oauthConfig == null) {
                throw new IllegalArgumentException("OAuth config not found for " + oauthConfigParam);
            }
            connectionAttrs.put("class", oauthConfigParam);
        }
    }

    /**
     * Update the connection attributes with the properties from the client properties file.
     */
    private static void readPropertiesFile(String clientPropsFile,
                                           Map<String, String> connectionAttrs) {
        // This logs even when no file was given, in which case the map is left unchanged.
        LOGGER.info("Reading properties from file: {}", clientPropsFile);
        if (clientPropsFile != null) {
            // Translates the file's option-style keys to attribute keys: a line scopes=x is stored
            // as oauth-scopes, and any other key, including oauth-client or class, is copied
            // verbatim and may replace an existing entry.
            Map<String, String> argMap = Map.of(
                    "instance-url", "instanceurl",
                    "scopes", "oauth-scopes"
            );
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(clientPropsFile)) {
                props.load(fis);
                for (String name : props.stringPropertyNames()) {
                    if (argMap.containsKey(name)) {
                        connectionAttrs.put(argMap.get(name), props.getProperty(name));
                    } else {
                        connectionAttrs.put(name, props.getProperty(name));
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to load properties file", e);
                // Wraps the I/O failure as an unchecked exception, keeping the cause.
                throw new IllegalStateException("Failed to load properties file: " +
                        e.getMessage(), e);
            }
        }
    }

    // Supplies the -V output: the package's manifest Implementation-Version when present,
    // otherwise the literal command name oauthcmd.
    static class ManifestVersionProvider implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            String implVersion = OAuthCliApplication.class.getPackage() != null
                    ? OAuthCliApplication.class.getPackage().getImplementationVersion()
                    : null;
            return new String[]{implVersion != null ? implVersion : "oauthcmd"};
        }
    }
}
