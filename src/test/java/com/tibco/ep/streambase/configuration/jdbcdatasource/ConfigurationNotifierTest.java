/*
 * Drives JDBC data source configurations end to end. Each test writes a HOCON file into a
 * temporary directory and hands it to a Node, which read the schemas and started the components
 * found on the classpath. The test then checks the Node's answer string, or looks the data sources
 * up in JDBCDataSourceRegistry. The master secret is set once for the class as a system property,
 * so values made by encrypted() decrypt. Every test starts the node first, and afterwards
 * deactivates the names a and b before it stops the node.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.component.Node;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs configurations through the stand-in node, which joins the component as the host does. The
 * registry is static, so each test leaves no configuration active.
 */
class ConfigurationNotifierTest {

    /**
     * The node loads each root class as TYPE + "." + root, so this value both selects the schema
     * and makes roots such as JDBCDataSourceGroup resolve to classes of this package.
     */
    private static final String TYPE = "com.tibco.ep.streambase.configuration.jdbcdatasource";
    /**
     * The same text serves as the decryption secret, through the system property, and as the
     * password of encrypted(). A value encrypted here therefore decrypts during activation.
     */
    private static final String SECRET = "test-master-secret";

    @TempDir
    Path directory;

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own node. The
     * registries and the notifier map are static and outlive it.
     */
    private final Node node = new Node();

    @BeforeAll
    static void setMasterSecret() {
        System.setProperty("master.secret", SECRET);
    }

    @AfterAll
    static void clearMasterSecret() {
        System.clearProperty("master.secret");
    }

    @BeforeEach
    void start() {
        node.start();
    }

    @AfterEach
    void stop() {
        // deactivate only answers with a message when the name is not active, so calling it for
        // both names is harmless. It must run before stop. Once the node has stopped it no longer
        // reaches the component, as the first test shows, so the names would stay registered for
        // the next test.
        node.deactivate("a");
        node.deactivate("b");
        node.stop();
    }

    /**
     * Writes a file named after name and version, for example a1.conf, and returns the node's
     * answer. The answer starts with "activated" or "replaced" on success, and with "refused FILE:
     * reason" otherwise.
     */
    private String activate(String name, String version, String body) throws Exception {
        Path file = directory.resolve(name + version + ".conf");
        Files.writeString(file, "name = " + name + "\nversion = \"" + version + "\"\ntype = \"" + TYPE
                + "\"\nconfiguration { " + body + " }");
        return node.activate(file.toString());
    }

    private static String group(String... members) {
        // The dotted key expands to the nested object JDBCDataSourceGroup { jdbcDataSources { ...
        // } }. The members are separated by newlines, which HOCON accepts between fields.
        return "JDBCDataSourceGroup.jdbcDataSources { " + String.join("\n", members) + " }";
    }

    private static String source(String name, String settings) {
        // Every source gets a serverURL and a driverClassName. The settings follow on a new line,
        // and in HOCON a later duplicate key wins, so settings can override serverURL.
        return name + " { serverURL = \"jdbc:test\", driverClassName = test.Driver\n" + settings + " }\n";
    }

    private static String encrypted(String value) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(SECRET);
        // The result carries its own double quotes because Jasypt's base64 text may hold
        // characters such as + and =, which an unquoted HOCON string cannot. Jasypt uses a random
        // salt, so two calls on the same value give different texts.
        return "\"ENC(" + encryptor.encrypt(value) + ")\"";
    }

    private static JDBCDataSource registered(String name) {
        ConfigurationObjectReferences reference = JDBCDataSourceRegistry.getInstance().getReferenceable(name);
        // Gives null when no data source of that name is registered.
        return reference == null ? null : (JDBCDataSource) reference.objectContents;
    }

    @Test
    void acceptsConfigurationsOnlyWhileTheComponentRuns() throws Exception {
        assertTrue(activate("a", "1", group(source("x", ""))).startsWith("activated"));
        node.deactivate("a");
        node.stop();
        // The node has stopped, so the component no longer handles the type and the same file is
        // refused.
        assertTrue(activate("a", "1", group(source("x", ""))).contains("no component handles the type"));
    }

    @Test
    void registersGroupMembersUnderTheirKeys() throws Exception {
        activate("a", "1", group(source("x", ""), source("y", "")));
        assertTrue(registered("x") != null && registered("y") != null);
        // Only the member keys are registered; the configuration name a is not.
        assertNull(registered("a"));
    }

    @Test
    void registersLegacyDataSourceUnderConfigurationName() throws Exception {
        // A lone JDBCDataSource root takes the configuration's name, here a.
        activate("a", "1", source("JDBCDataSource", ""));
        assertTrue(registered("a") != null);
        // Configuration b holds a legacy source, which takes the name b, and also a group member
        // named b. The whole configuration is refused and leaves nothing under b.
        String refusal = activate("b", "1", source("JDBCDataSource", "") + group(source("b", "")));
        assertTrue(refusal.contains("group member with name \"b\", which collides with a legacy data source"), refusal);
        assertNull(registered("b"));
    }

    @Test
    void refusesNameOfAnotherActiveConfiguration() throws Exception {
        activate("a", "1", group(source("x", "")));
        // x is still owned by configuration a, so b is refused, and the answer names the owner.
        String refusal = activate("b", "1", group(source("x", "")));
        assertTrue(refusal.contains("\"x\", which already exists with the same name in configuration (a, " + TYPE + ", 1)"), refusal);
    }

    @Test
    void reportsEveryFieldErrorInOneMessage() throws Exception {
        // Each of the three members breaks several rules. The single refusal has to list all seven
        // errors, not only the first one found.
        String refusal = activate("a", "1", group(
                source("x", "shareConnection = true, useConnectionPool = true, maximumNumberOfConnections = 1,"
                        + " minimumNumberOfConnections = 2, initialNumberOfConnections = 2"),
                source("y", "transactionBoundary = PARALLEL_REGION, operationBatchSize = 5"),
                source("z", "password = \"ENC(broken)\", additionalDriverArguments { k = \"ENC(broken)\" }")));
        for (String error : new String[] {"both shareConnection and useConnectionPool",
                "minimumNumberOfConnections greater", "initialNumberOfConnections greater",
                "PARALLEL_REGION when useConnectionPool is false", "PARALLEL_REGION when operationBatchSize",
                "password that is improperly encrypted", "argument \"k\" has a value that is improperly encrypted"}) {
            assertTrue(refusal.contains(error), error + " in " + refusal);
        }
        assertNull(registered("y"));
        // A pool with no maximum skips the bounds; a value encrypted with the master secret passes.
        assertTrue(activate("a", "2", group(source("x", "useConnectionPool = true, minimumNumberOfConnections = 2,"
                + " password = " + encrypted("secret")))).startsWith("activated"));
    }

    @Test
    void replaceDropsAddsAndUpdatesNames() throws Exception {
        activate("a", "1", group(source("x", ""), source("y", "")));
        // Between the versions, x is dropped, y changes and z is new.
        assertTrue(activate("a", "2", group(source("y", "fetchSize = 7"), source("z", ""))).startsWith("replaced"));
        assertNull(registered("x"));
        assertTrue(registered("z") != null);
        assertEquals(7, registered("y").fetchSize);
        // y's entry now points at the object built from version 2.
        assertEquals("configuration (a, " + TYPE + ", 2)",
                JDBCDataSourceRegistry.getInstance().getReferenceable("y").getOwningConfigDesc());
    }

    @Test
    void deactivateRemovesTheNames() throws Exception {
        // One configuration holds both a legacy source and a group member; deactivating it must
        // remove both names.
        assertTrue(activate("a", "1", source("JDBCDataSource", "") + group(source("x", ""))).startsWith("activated"));
        node.deactivate("a");
        assertNull(registered("a"));
        assertNull(registered("x"));
    }

    @Test
    void writesTheDataSourceElement() throws Exception {
        // The ciphertext is kept because a second encryption of the same value would differ.
        String url = encrypted("jdbc:secret");
        activate("a", "1", group(source("x", "serverURL = " + url + ", userName = u, password = " + encrypted("p")
                + ", operationBatchSize = 3, zeroValues = [ { index = 2, value = z } ]"
                + ", additionalDriverArguments { zeta = \"1\", alpha = " + encrypted("2") + " }"),
                source("y", "")));
        String xml = node.show("x");
        // url already holds its quotes, so this builds value="ENC(...)". The check shows that the
        // element keeps the encrypted text unchanged.
        assertTrue(xml.contains("<uri enciphered=\"true\" value=" + url + "/>"), xml);
        assertTrue(xml.contains("<driver value=\"test.Driver\"/>"), xml);
        assertTrue(xml.contains("<param name=\"user\" value=\"u\"/>"), xml);
        // Only the prefix is checked, because the password's ciphertext was not kept.
        assertTrue(xml.contains("<param enciphered=\"true\" name=\"password\" value=\"ENC("), xml);
        assertTrue(xml.contains("<param name=\"jdbc-batch-size\" value=\"3\"/>"), xml);
        // This element appears although the source sets no reconnect pattern.
        assertTrue(xml.contains("<param name=\"jdbc-reconnect-regexp\" value=\".*\"/>"), xml);
        assertTrue(xml.contains("<param index=\"2\" name=\"jdbc-zero-value\" value=\"z\"/>"), xml);
        // zeta is configured before alpha, yet alpha must be written first.
        assertTrue(xml.indexOf("<param enciphered=\"true\" name=\"alpha\"") < xml.indexOf("<param name=\"zeta\" value=\"1\"/>"), xml);
        // y sets no operationBatchSize, so its element has no batch-size parameter.
        assertFalse(node.show("y").contains("jdbc-batch-size"));
    }

    @Test
    void refusesUnknownRootsAndMissingMandatoryFields() throws Exception {
        assertTrue(activate("a", "1", "Unknown { }").contains("has no root Unknown"));
        // serverURL is mandatory, so this member is refused when the node builds it, before the
        // component sees the configuration.
        assertTrue(activate("a", "1", group("x { driverClassName = d }")).contains("lacks the mandatory key serverURL"));
        assertNull(registered("x"));
    }
}
