/*
 * Shares constants and one lazily opened RabbitMQ connection between the sender and the receiver.
 * connection() is synchronized, so concurrent callers reuse one open connection, and it opens a
 * new one when the previous one has closed. Each transfer opens its own channel on that
 * connection.
 */
package com.dralalio.data.exchage;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * 数据交换（经 RabbitMQ 传输数据流）的共用部分：交换机 xien_data，数据按 1 MiB 分块发往 key，
 * 空消息表示结束，以 "ERROR:" 开头的消息表示发送方出错，接收方在 key + ".receive" 上回报已收字节数与 "done"。
 * 消息服务器与 RabbitmqUtilV2 相同（系统属性 rabbitmq.v2.*）。
 */
class DataExchange {

    static final String EXCHANGE = "xien_data";
    /**
     * 1 MiB = 1048576 bytes; the sender's buffer and the largest data message.
     */
    static final int CHUNK_SIZE = 1024 * 1024;
    /** 每个数据块的消息头：数据总字节数 */
    static final String TOTAL_HEADER = "total";
    /** 对方无响应多久后放弃（毫秒） */
    static final long IDLE_TIMEOUT = Long.getLong("dataexchange.idleTimeout", 60000);

    private static Connection connection;

    static synchronized Connection connection() throws IOException, TimeoutException {
        if (connection == null || !connection.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(System.getProperty("rabbitmq.v2.host", "f86a0fefe64ced3a"));
            factory.setPort(Integer.getInteger("rabbitmq.v2.port", 5672));
            factory.setUsername(System.getProperty("rabbitmq.v2.username", "admin"));
            factory.setPassword(System.getProperty("rabbitmq.v2.password", "<PASSWORD>"));
            // 30 seconds is the limit for newConnection to reach the server.
            factory.setConnectionTimeout(30000);
            connection = factory.newConnection();
        }
        return connection;
    }
}
