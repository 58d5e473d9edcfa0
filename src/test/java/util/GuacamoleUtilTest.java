/*
 * Tests GuacamoleUtil against a live guacamole_db schema over JDBC. Registering a host must add
 * one ssh connection row with its parameters and a sharing profile with four permissions, and a
 * second registration must add nothing. getConnectURL must build a client link from an encoded
 * identifier. An unresolvable host must be rejected before anything is stored. Each test first
 * calls forget on its host so reruns start from no stored connection.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against the machine's MariaDB (db.example through stubs/hosts) with the schema stubs/setup.sh loads. */
class GuacamoleUtilTest {

    /**
     * Connection string shared by forget and the first test's direct queries.
     */
    static final String URL = "jdbc:mysql://db.example:3306/guacamole_db?useSSL=false&serverTimezone=UTC";

    /**
     * Deletes the connection row named after the host so each test starts as if the host had never
     * been registered; deleting a row that does not exist changes nothing.
     */
    static void forget(String name) throws Exception {
        try (Connection db = DriverManager.getConnection(URL, "root", "");
             PreparedStatement delete = db.prepareStatement("DELETE FROM guacamole_connection WHERE connection_name = ?")) {
            delete.setString(1, name);
            delete.executeUpdate();
        }
    }

    @Test
    void aHostIsRegisteredOnceWithItsParametersAndSharingProfile() throws Exception {
        String host = "gpu-node.example";
        forget(host);
        // With no row for the host, no URL is produced.
        assertNull(GuacamoleUtil.getConnectURL(host));

        GuacamoleUtil.setConnect(host);
        GuacamoleUtil.setConnect(host); // already registered: nothing more

        try (Connection db = DriverManager.getConnection(URL, "root", "")) {
            PreparedStatement select = db.prepareStatement("SELECT connection_id, protocol FROM guacamole_connection WHERE connection_name = ?");
            select.setString(1, host);
            ResultSet connection = select.executeQuery();
            assertTrue(connection.next());
            int id = connection.getInt(1);
            assertEquals("ssh", connection.getString(2));
            // Exactly one row proves that the second setConnect did not insert a duplicate.
            assertFalse(connection.next());

            Map<String, String> parameters = new HashMap<>();
            ResultSet rows = db.createStatement().executeQuery("SELECT parameter_name, parameter_value FROM guacamole_connection_parameter WHERE connection_id = " + id);
            while (rows.next()) {
                parameters.put(rows.getString(1), rows.getString(2));
            }
            assertEquals("127.0.0.1", parameters.get("hostname"));
            assertEquals("22", parameters.get("port"));
            assertEquals("root", parameters.get("username"));
            assertEquals("/tmp/" + host, parameters.get("drive-path"));

            // Collects the permissions that entity 2 holds on the profile named share for this
            // connection, sorted so they can be compared as one string.
            ResultSet permissions = db.createStatement().executeQuery("SELECT p.permission FROM guacamole_sharing_profile s "
                    + "JOIN guacamole_sharing_profile_permission p ON p.sharing_profile_id = s.sharing_profile_id "
                    + "WHERE s.sharing_profile_name = 'share' AND p.entity_id = 2 AND s.primary_connection_id = " + id + " ORDER BY p.permission");
            StringBuilder granted = new StringBuilder();
            while (permissions.next()) {
                granted.append(permissions.getString(1)).append(' ');
            }
            assertEquals("ADMINISTER DELETE READ UPDATE ", granted.toString());

            String url = GuacamoleUtil.getConnectURL(host);
            String identifier = url.substring(url.lastIndexOf('/') + 1);
            assertEquals("https://rdp.example/guacamole/#/client/" + identifier, url);
            // The identifier is URL-safe Base64 without padding. - and _ are mapped back to + and
            // /, and = signs are added up to a multiple of 4; for example, a length of 10 gives (4
            // - 10 % 4) % 4 = 2.
            byte[] decoded = Base64.getDecoder().decode(identifier.replace('-', '+').replace('_', '/') + "=".repeat((4 - identifier.length() % 4) % 4));
            // The decoded identifier is the connection id, the letter c and mysql, separated by
            // NUL characters.
            assertEquals(id + "\0c\0mysql", new String(decoded, StandardCharsets.UTF_8));
        }
    }

    @Test
    void anUnknownHostNameIsRefusedAndNothingIsKept() throws Exception {
        String host = "no-such-host.example";
        forget(host);
        // The host must resolve. The URL check afterwards shows that no connection was kept after
        // the UnknownHostException.
        assertThrows(UnknownHostException.class, () -> GuacamoleUtil.setConnect(host));
        assertNull(GuacamoleUtil.getConnectURL(host));
    }
}
