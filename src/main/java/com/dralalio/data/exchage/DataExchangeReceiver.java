/*
 * Binds a fresh server-named queue to key on the shared direct exchange and consumes with
 * auto-ack. Each chunk is written to the output stream and its byte count is published back on key
 * + ".receive". The delivery callback runs on the client's consumer thread and talks to start's
 * polling loop through atomics: end holds "done" or an error text, writeError holds a write
 * failure, and lastChunk holds the time of the last message. start returns after the empty end
 * message, or throws on timeout, a sender error or a write error.
 */
package com.dralalio.data.exchage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

/**
 * 从 key 接收 DataExchangeSender 发送的数据流，写入输出流，收完返回
 */
public class DataExchangeReceiver {

    private Consumer<Void> connectedCallback;
    private Consumer<Double> progressCallback;

    /**
     * @param connectedCallback 开始接收（可以发送了）时回调
     */
    public void setConnectedCallback(Consumer<Void> connectedCallback) {
        this.connectedCallback = connectedCallback;
    }

    /**
     * @param progressCallback 已接收的比例（0..1）
     */
    public void setProgressCallback(Consumer<Double> progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * @param timeout 多久收不到数据（毫秒）后放弃，抛出 TimeoutException
     */
    public void start(String key, OutputStream out, long timeout) throws Exception {
        // try-with-resources closes the channel on every exit, including the timeout throw, which
        // also cancels the consumer.
        try (Channel channel = DataExchange.connection().createChannel()) {
            channel.exchangeDeclare(DataExchange.EXCHANGE, BuiltinExchangeType.DIRECT, true);
            // A no-argument queueDeclare creates an exclusive, auto-delete queue with a
            // server-chosen name; messages published before the bind are not routed to it.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, DataExchange.EXCHANGE, key);
            AtomicLong received = new AtomicLong();
            // The idle clock starts now, so a sender that never begins also times out.
            AtomicLong lastChunk = new AtomicLong(System.currentTimeMillis());
            AtomicReference<String> end = new AtomicReference<>();
            AtomicReference<IOException> writeError = new AtomicReference<>();
            channel.basicConsume(queue, true, (tag, delivery) -> {
                lastChunk.set(System.currentTimeMillis());
                byte[] body = delivery.getBody();
                // An empty body is the end marker; replying "done" lets the sender's wait finish.
                if (body.length == 0) {
                    channel.basicPublish(DataExchange.EXCHANGE, key + ".receive", null, "done".getBytes(StandardCharsets.UTF_8));
                    end.set("done");
                    return;
                }
                // Only the first 1024 bytes are decoded to test for the error prefix, so a full
                // chunk is not decoded as text.
                String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.UTF_8);
                if (head.startsWith("ERROR:")) {
                    // The whole error text becomes the message of the IOException start throws.
                    end.set(head.trim());
                    return;
                }
                try {
                    out.write(body);
                } catch (IOException e) {
                    // start rethrows this original exception rather than the text stored in end.
                    writeError.set(e);
                    end.set("ERROR: " + e.getMessage());
                    return;
                }
                long total = received.addAndGet(body.length);
                // Acknowledges each chunk with its length as decimal text; the sender sums these
                // into its loaded count.
                channel.basicPublish(DataExchange.EXCHANGE, key + ".receive", null, Integer.toString(body.length).getBytes(StandardCharsets.UTF_8));
                Object size = delivery.getProperties().getHeaders() == null ? null : delivery.getProperties().getHeaders().get(DataExchange.TOTAL_HEADER);
                // Progress needs the total header as a positive number, e.g. 3145728 bytes
                // received of a 4194304-byte total reports 0.75, capped at 1.0.
                if (progressCallback != null && size instanceof Number totalSize && totalSize.longValue() > 0) {
                    progressCallback.accept(Math.min(1.0, total / totalSize.doubleValue()));
                }
            }, tag -> {
            });
            // Runs after the consumer is registered, so the queue is already bound when the caller
            // lets the sender start.
            if (connectedCallback != null) {
                connectedCallback.accept(null);
            }
            // Polls every 10 ms; the timeout measures time since the last message, not the total
            // duration.
            while (end.get() == null) {
                if (System.currentTimeMillis() - lastChunk.get() > timeout) {
                    throw new TimeoutException("获取数据超时: " + key);
                }
                Thread.sleep(10);
            }
            if (writeError.get() != null) {
                throw writeError.get();
            }
            if (!"done".equals(end.get())) {
                throw new IOException(end.get());
            }
            // Flushed only after a successful end.
            out.flush();
        }
    }
}
