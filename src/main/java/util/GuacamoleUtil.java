/*
 * Registers hosts as remote-desktop connections in a Guacamole MySQL database and builds the
 * client URL for an existing connection. getConnectURL looks a connection up by name and turns its
 * numeric id into the encoded identifier from generateId. setConnect first calls it to skip hosts
 * that already exist. It then inserts the connection, its parameters, a sharing profile and that
 * profile's permissions in one transaction. Both methods open their own JDBC connection with the
 * shared constants, and the MySQL driver is loaded once when the class initializes.
 */
package util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

public class GuacamoleUtil {

    static {
        // 加载数据库驱动程序
        try {
            // Loaded in a static block so DriverManager can find the driver; if it is absent the
            // RuntimeException makes class initialization fail, and the first use of GuacamoleUtil
            // throws an ExceptionInInitializerError.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String generateId(int connectionId) {
        // Joins the id, the letter c and mysql with NUL characters and encodes the bytes as
        // Base64. It then makes the result URL-safe by swapping + and / for - and _ and dropping =
        // padding. Example: id 5 gives nine bytes, which encode to NQBjAG15c3Fs with no padding to
        // strip.
        String combined =  connectionId+"\0c\0mysql";
        return Base64.getEncoder().encodeToString(combined.getBytes())
                .replace("+", "-")
                .replace("/", "_")
                .replace("=", "");
    }

    public static String getConnectURL(String name) {

        // SQL 查询语句：从 guacamole_connection 表查询 connection_id
        String sql = "SELECT * FROM guacamole_connection WHERE connection_name = ?";

        // Returns null both when no row has this name and when a SQLException occurs, which is
        // only printed; if several rows share the name, the first one returned is used.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, USERNAME, PASSWORD)) {

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                // 设置查询参数
                preparedStatement.setString(1, name);

                // 执行查询
                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    // 检查是否有结果
                    if (resultSet.next()) {
                        // 获取 connection_id
                        int connection_id = resultSet.getInt("connection_id");
                        // The identifier appended here comes from generateId, not the raw
                        // connection_id.
                        return "https://rdp.example/guacamole/#/client/"+generateId(connection_id);
                    }
                }
            }

        } catch (SQLException e) {
            System.err.println("数据库操作错误!");
            e.printStackTrace();
        }
        return null;
    }



    // 数据库连接配置

    private static final String JDBC_URL = "jdbc:mysql://db.example:3306/guacamole_db?useSSL=false&serverTimezone=UTC";
    /**
     * Read by getConnectURL and setConnect each time they open a connection through DriverManager.
     */
    private static final String USERNAME = "root";
    private static final String PASSWORD = "";

    /**
     * 为指定主机创建连接、连接参数及分享配置（连接已存在时跳过）
     */
    public static void setConnect(String hostname) throws UnknownHostException {
        // 先检查连接是否已存在
        if (getConnectURL(hostname) != null) {
            return;
        }

        // 获取是Windows还是Linux系统
        String os = System.getProperty("os.name").toLowerCase();
        boolean isWindows = os.indexOf("win") >= 0;

        Connection connection = null;
        PreparedStatement stmt1 = null;  // 插入guacamole_connection
        PreparedStatement stmt2 = null;  // 插入guacamole_connection_parameter
        PreparedStatement stmt3 = null;  // 插入guacamole_sharing_profile
        PreparedStatement stmt4 = null;  // 插入guacamole_sharing_profile_permission

        ResultSet generatedKeys = null;
        ResultSet shareKeys = null;

        try {
            // 获取数据库连接
            connection = DriverManager.getConnection(JDBC_URL, USERNAME, PASSWORD);

            // 开启事务
            connection.setAutoCommit(false);

            // 1. 插入到 guacamole_connection 表（使用参数化查询）
            String sql1 = "INSERT INTO guacamole_connection (connection_name, protocol,proxy_encryption_method, max_connections,max_connections_per_user) VALUES (?, ?, ?, ?, ?)";
            // With auto-commit off, every insert below belongs to one transaction that is
            // committed only at the end; RETURN_GENERATED_KEYS lets the new connection_id be read
            // back.
            stmt1 = connection.prepareStatement(sql1, Statement.RETURN_GENERATED_KEYS);

            // 设置参数
            stmt1.setString(1, hostname);
            stmt1.setString(2, isWindows?"":"ssh");
            stmt1.setString(3, "NONE");
            // Allows up to 10 concurrent sessions in total and 1 per user.
            stmt1.setInt(4, 10);
            stmt1.setInt(5, 1);

            // 执行插入
            int affectedRows = stmt1.executeUpdate();

            // Each zero-row check rolls back before returning. This matters because the finally
            // block re-enables auto-commit, and under JDBC that commits any transaction still
            // open.
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            // 2. 获取插入的 connection_id
            generatedKeys = stmt1.getGeneratedKeys();
            int connectionId = -1;
            // Without a generated key there is no id to attach parameters to, so the whole
            // registration is abandoned.
            if (generatedKeys.next()) {
                connectionId = generatedKeys.getInt(1);
            } else {
                connection.rollback();
                return;
            }

            // 3. 插入到 guacamole_connection_parameter 表（逐条插入）
            String sql2 = "INSERT INTO guacamole_connection_parameter (connection_id, parameter_name, parameter_value) VALUES (?, ?, ?)";
            // One prepared statement is reused for every parameter row by rebinding all three
            // placeholders before each executeUpdate.
            stmt2 = connection.prepareStatement(sql2);


            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "console-audio");
            stmt2.setString(3, "true");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "disable-audio");
            stmt2.setString(3, "true");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "hostname");
            // Stores the resolved IP address rather than the name. If resolution fails, the
            // UnknownHostException is caught below, the transaction rolled back and the exception
            // rethrown to the caller.
            stmt2.setString(3, InetAddress.getByName(hostname).getHostAddress());
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "ignore-cert");
            stmt2.setString(3, "true");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "password");
            stmt2.setString(3, "");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "port");
            // Port follows the local OS choice: 3389 on Windows, 22 otherwise.
            stmt2.setString(3, isWindows ? "3389" : "22");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "security");
            stmt2.setString(3, "");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "username");
            stmt2.setString(3, isWindows ? "Administrator" : "root");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "drive-path");
            // The drive path is built from the hostname, so host lab01 gets /tmp/lab01.
            stmt2.setString(3, "/tmp/" + hostname);
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "enable-drive");
            stmt2.setString(3, "true");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt2.setInt(1, connectionId);
            stmt2.setString(2, "create-drive-path");
            stmt2.setString(3, "true");
            affectedRows = stmt2.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            // 4. 插入分享配置
            String sql3 = "INSERT INTO guacamole_sharing_profile (sharing_profile_name, primary_connection_id) VALUES (?, ?)";
            // The sharing profile is linked to the new connection through primary_connection_id,
            // and its generated id is read back for the permission rows.
            stmt3 = connection.prepareStatement(sql3, Statement.RETURN_GENERATED_KEYS);

            stmt3.setString(1, "share");
            stmt3.setInt(2, connectionId);

            affectedRows = stmt3.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            // 获取分享配置ID
            shareKeys = stmt3.getGeneratedKeys();
            int shareId = -1;
            if (shareKeys.next()) {
                shareId = shareKeys.getInt(1);
            } else {
                connection.rollback();
                return;
            }

            // 5. 插入分享权限
            String sql4 = "INSERT INTO guacamole_sharing_profile_permission (entity_id,sharing_profile_id, permission) VALUES (?, ?, ?)";
            stmt4 = connection.prepareStatement(sql4);


            // The same fixed entity id 2 receives READ, UPDATE, DELETE and ADMINISTER on the
            // sharing profile, one row per permission.
            stmt4.setInt(1, 2);
            stmt4.setInt(2, shareId);
            stmt4.setString(3, "READ");
            affectedRows = stmt4.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt4.setInt(1, 2);
            stmt4.setInt(2, shareId);
            stmt4.setString(3, "UPDATE");
            affectedRows = stmt4.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt4.setInt(1, 2);
            stmt4.setInt(2, shareId);
            stmt4.setString(3, "DELETE");
            affectedRows = stmt4.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            stmt4.setInt(1, 2);
            stmt4.setInt(2, shareId);
            stmt4.setString(3, "ADMINISTER");
            affectedRows = stmt4.executeUpdate();
            if (affectedRows == 0) {
                connection.rollback();
                return;
            }

            // 所有SQL执行成功，提交事务
            connection.commit();

        } catch (SQLException e) {
            // A rollback failure is only printed, so the original SQLException is still the one
            // wrapped and thrown.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            // 注册失败要告诉调用方
            throw new RuntimeException(e);
        } catch (UnknownHostException e) {
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            // Rethrown unchanged, matching the method's throws clause, after the same rollback as
            // for SQL errors.
            throw e;
        } finally {
            // 关闭所有资源
            if (generatedKeys != null) {
                try { generatedKeys.close(); } catch (SQLException e) { }
            }
            if (shareKeys != null) {
                try { shareKeys.close(); } catch (SQLException e) { }
            }
            if (stmt1 != null) {
                try { stmt1.close(); } catch (SQLException e) { }
            }
            if (stmt2 != null) {
                try { stmt2.close(); } catch (SQLException e) { }
            }
            if (stmt3 != null) {
                try { stmt3.close(); } catch (SQLException e) { }
            }
            if (stmt4 != null) {
                try { stmt4.close(); } catch (SQLException e) { }
            }
            if (connection != null) {
                try {
                    connection.setAutoCommit(true); // 恢复自动提交模式
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) throws UnknownHostException, SQLException {
        // Registers the machine running this code under its own host name, which the hostname
        // parameter then resolves to an address.
        setConnect(InetAddress.getLocalHost().getHostName());
    }
}
