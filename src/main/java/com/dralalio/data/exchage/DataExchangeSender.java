/*
 * Streams an input to the receiver bound on key. It first listens on key + ".receive" for replies,
 * then publishes the input in chunks of up to 1 MiB, each carrying the total-size header, followed
 * by an empty end message. Replies arrive on the consumer thread: a number adds to the loaded
 * count and fires the progress callback, and "done" sets the flag that ends start's polling loop.
 * start throws when reading the input fails, after sending an ERROR message, or when no reply
 * arrives within the idle timeout.
 */
package com.dralalio.data.exchage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;

/**
 * 把一个数据流经消息服务器发送给 key 上的 DataExchangeReceiver，直到接收方确认收完
 */
public class DataExchangeSender {

    private Consumer<String> progressCallback;

    /**
     * @param progressCallback 接收方每确认一块数据回调一次：{"loaded": 已收字节数, "total": 总字节数}
     */
    public void setProgressCallback(Consumer<String> progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void start(String key, InputStream in, long fileSize) throws Exception {
        try (Channel channel = DataExchange.connection().createChannel()) {
            channel.exchangeDeclare(DataExchange.EXCHANGE, BuiltinExchangeType.DIRECT, true);
            AtomicLong loaded = new AtomicLong();
            AtomicLong lastReply = new AtomicLong(System.currentTimeMillis());
            AtomicBoolean done = new AtomicBoolean();
            // The reply queue is bound before any data is published, so no acknowledgement is
            // missed.
            String replies = channel.queueDeclare().getQueue();
            channel.queueBind(replies, DataExchange.EXCHANGE, key + ".receive");
            DeliverCallback onReply = (tag, delivery) -> {
                lastReply.set(System.currentTimeMillis());
                String reply = new String(delivery.getBody(), StandardCharsets.UTF_8);
                if ("done".equals(reply)) {
                    done.set(true);
                } else if (progressCallback != null) {
                    // Counts are summed only when a callback is set.
                    long received = loaded.addAndGet(Long.parseLong(reply));
                    progressCallback.accept(new JSONObject().put("loaded", received).put("total", fileSize).toString());
                }
            };
            channel.basicConsume(replies, true, onReply, tag -> {
            });

            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .headers(Map.of(DataExchange.TOTAL_HEADER, fileSize)).build();
            byte[] buffer = new byte[DataExchange.CHUNK_SIZE];
            try {
                int read;
                // readNBytes fills the buffer unless the stream ends, so 2.5 MiB goes out as 1
                // MiB, 1 MiB and 0.5 MiB; a return of 0 ends the loop.
                while ((read = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                    // copyOf trims the last chunk and gives each message its own array, since the
                    // buffer is reused.
                    channel.basicPublish(DataExchange.EXCHANGE, key, properties, Arrays.copyOf(buffer, read));
                }
            } catch (IOException e) {
                channel.basicPublish(DataExchange.EXCHANGE, key, properties, ("ERROR: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                throw e;
            }
            // The empty body is the end marker the receiver answers with "done".
            channel.basicPublish(DataExchange.EXCHANGE, key, properties, new byte[0]);

            while (!done.get()) {
                // Measures time since the last reply of any kind, counted from the start of the
                // transfer.
                if (System.currentTimeMillis() - lastReply.get() > DataExchange.IDLE_TIMEOUT) {
                    throw new IOException("接收方无响应: " + key);
                }
                Thread.sleep(10);
            }
        }
    }
}
