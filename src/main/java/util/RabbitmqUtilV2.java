/*
 * Keeps one shared RabbitMQ connection and builds publish and listen helpers on it, each opening
 * its own channel. Most helpers use the durable direct exchange "xien" with a routing key:
 * publishers send to it, and listeners bind a queue the server names, so they see only messages
 * published after the bind. The once pair uses exchange "xien_once" with persistent messages and
 * manual ack through MessageOnce. The loop pair uses a durable queue named after the key, with
 * manual ack through ListenerMessageLoopCallback. DataSender and DataReceiver hand bulk transfers
 * to the data exchange classes and retry failures up to five times.
 */
package util;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.dralalio.data.exchage.DataExchangeReceiver;
import com.dralalio.data.exchage.DataExchangeSender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

public class RabbitmqUtilV2 {

    /**
     * Shared by every helper, which each open a separate channel on it; automatic recovery, set
     * below, reconnects it after network loss.
     */
    static Connection connection;
    static ConnectionFactory factory = new ConnectionFactory();

    static {
        // Each setting can be overridden by a system property with the rabbitmq.v2 prefix; the
        // second argument is only the fallback.
        factory.setHost(System.getProperty("rabbitmq.v2.host", "f86a0fefe64ced3a"));
        factory.setUsername(System.getProperty("rabbitmq.v2.username", "admin"));
        factory.setPassword(System.getProperty("rabbitmq.v2.password", "<PASSWORD>"));
        factory.setPort(Integer.getInteger("rabbitmq.v2.port", 5672));
        // Recovery retries every 5000 ms, the network recovery interval; the two 30000 ms limits
        // bound the TCP connect and the AMQP handshake.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setConnectionTimeout(30000);
        factory.setHandshakeTimeout(30000);
        factory.setNetworkRecoveryInterval(5000);

        try {
            // If this fails the error is only printed and connection stays null; connection()
            // then tries again when the connection is first used.
            connection = factory.newConnection();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    private static Connection newConnection() throws IOException, TimeoutException {
        return factory.newConnection();
    }

    /**
     * 类加载时未能连接（例如消息服务器不可达）时，在使用时再连接
     */
    private static synchronized Connection connection() throws IOException {
        // Synchronized, so threads that first use the connection at the same time open one
        // connection, not several.
        if (connection == null) {
            try {
                connection = newConnection();
            } catch (TimeoutException e) {
                // TimeoutException is wrapped so that callers of connection() only deal with
                // IOException.
                throw new IOException(e);
            }
        }
        return connection;
    }

    /**
     * queueDeclare() with no arguments gives a server-named, exclusive, auto-delete queue, so it
     * receives only what is published to this key after the bind. With autoClose the channel
     * closes after the first delivery, which makes a one-shot listener.
     */
    public static Channel listenerMessage(String key, Consumer<String> consumer, boolean autoClose) throws IOException, TimeoutException {
        Channel channel = connection().createChannel();

        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);

        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);

        // Auto-ack: each message is acknowledged as it is delivered, so one the consumer fails on
        // is not delivered again.
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag,
                                       Envelope envelope,
                                       AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {

                consumer.accept(new String(body, "UTF-8"));

                // Closing a channel that is already closed throws, so the isOpen check skips the
                // close when the channel is already shut.
                if (autoClose && channel.isOpen()) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return channel;
    }

    /**
     * Consumes a named durable queue, so messages stored before this call are also delivered. It
     * blocks the calling thread until interrupted; an interrupt ends the sleep, closes the channel
     * through try-with-resources and restores the interrupt flag.
     */
    public static void listenerQueueMessage(String queueName, Consumer<String> consumer) throws IOException, TimeoutException {
        try (Channel channel = connection().createChannel()) {

            // These flags (durable, not exclusive, not auto-delete) must match any existing
            // declaration of the queue, such as the one in publishMessageLoop, or the server
            // refuses the declare.
            channel.queueDeclare(queueName, true, false, false, null);

            channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag,
                                           Envelope envelope,
                                           AMQP.BasicProperties properties,
                                           byte[] body) throws IOException {
                    consumer.accept(new String(body, "UTF-8"));
                }
            });

            // Keep the channel open so the consumer keeps receiving
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * No timeout: the listener runs until it returns true.
     */
    public static Channel listenerMessage(String key, Function<String, Boolean> listener) throws IOException {
        return listenerMessage(key, listener, 0, null);
    }

    /**
     * Given to the listenerMessageLoop callback for each delivery, with the body and delivery tag,
     * so the callback can ack or nack that message on the channel it came on.
     */
    public static class ListenerMessageLoopCallback {
        private Channel channel;
        private long deliveryTag;
        private String result;

        /**
         * Call once per message. With prefetch 1 the server sends nothing more on the channel
         * until this happens, and false requeues the message, so it may come straight back.
         */
        public void ack(boolean ack) {
            try {
                if (ack) {
                    // 消息确认
                    channel.basicAck(deliveryTag, false);
                } else {
                    // 消息拒绝，消息重新入队
                    channel.basicNack(deliveryTag, false, true);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * The channel closes as soon as the listener returns true. With a timeout above 0 ms, a Timer
     * closes the channel if it is still open after that time, then calls timeoutCallback with
     * null. Example: with timeout 5000 and no message accepted within 5 s, the listener is closed
     * and the timeout is reported.
     */
    public static Channel listenerMessage(String key, Function<String, Boolean> listener, long timeout, Consumer timeoutCallback) throws IOException {
        Channel channel = connection().createChannel();

        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);

        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);

        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag,
                                       Envelope envelope,
                                       AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {

                if (listener.apply(new String(body, "UTF-8"))) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (timeout > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If the listener already returned true, the channel is closed, so neither the
                    // close nor the timeout callback runs.
                    if (channel.isOpen()) {
                        try {
                            channel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }

                        if (timeoutCallback != null) {
                            timeoutCallback.accept(null);
                        }
                    }
                }
            }, timeout);
        }
        return channel;
    }

    /**
     * Holds the consumer and, once a message arrives, the channel and delivery tag of the latest
     * message, so ack can confirm or requeue it. setConsumer must be called before the first
     * delivery arrives.
     */
    public static class MessageOnce {
        private Channel channel;
        private long ackTag;
        private boolean autoClose;
        private Consumer<String> consumer;

        public MessageOnce(boolean autoClose) {
            this.autoClose = autoClose;
        }

        public void setConsumer(Consumer<String> consumer) {
            this.consumer = consumer;
        }

        public void ack(boolean accept) {
            try {
                if (accept) {
                    // 消息确认
                    channel.basicAck(ackTag, false);
                } else {
                    // 消息拒绝，消息重新入队
                    channel.basicNack(ackTag, false, true);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Manual ack on exchange "xien_once": each message stays unacknowledged until messageOnce.ack
     * is called. With autoClose the channel closes right after the consumer returns, and closing a
     * channel requeues its unacknowledged messages, so the ack has to happen inside the consumer.
     */
    public static Channel listenerMessageOnce(String key, MessageOnce messageOnce) throws IOException {
        Channel channel = connection().createChannel();

        channel.exchangeDeclare("xien_once", BuiltinExchangeType.DIRECT, true);

        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien_once", key);

        channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag,
                                       Envelope envelope,
                                       AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {

                // Set before the consumer runs, so an ack called from inside the consumer refers
                // to this delivery.
                messageOnce.channel = channel;
                messageOnce.ackTag = envelope.getDeliveryTag();
                messageOnce.consumer.accept(new String(body, "UTF-8"));

                if (messageOnce.autoClose) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return channel;
    }

    /**
     * Byte version of listenerMessage: raw bodies reach the listener without decoding, and a
     * return of true closes the channel.
     */
    public static Channel listenerData(String key, Function<byte[], Boolean> listener) throws IOException {
        Channel channel = connection().createChannel();

        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);

        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);

        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag,
                                       Envelope envelope,
                                       AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {

                if (listener.apply(body)) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return channel;
    }

    /**
     * Declaring the exchange first lets the publish work even before any listener has declared it.
     * If no queue is bound to the key, the broker drops the message.
     */
    public static void publishData(String key, byte[] data) throws IOException, TimeoutException {
        Channel channel = connection().createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.basicPublish("xien", key, null, data);
        channel.close();
    }

    public static void publishMessage(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection().createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        // Encoded as UTF-8 to match the decoding in every listener.
        channel.basicPublish("xien", key, null, message.getBytes("UTF-8"));
        channel.close();
    }

    /**
     * Declares and binds the durable queue named after the key before publishing, so the message
     * waits in the queue for listenerMessageLoop even when no listener is running. The properties
     * are null, so the message itself is not marked persistent.
     */
    public static void publishMessageLoop(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection().createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.queueDeclare(key, true, false, false, null);
        channel.queueBind(key, "xien", key);
        channel.basicPublish("xien", key, null, message.getBytes("UTF-8"));
        channel.close();
    }

    public static Channel listenerMessageLoop(String key, Function<ListenerMessageLoopCallback, Boolean> listenerCallback) throws IOException {
        Channel channel = connection().createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.queueDeclare(key, true, false, false, null);

        channel.queueBind(key, "xien", key);
        // At most one unacknowledged message at a time on this channel, so deliveries are handled
        // one by one, each after the previous ack or nack.
        channel.basicQos(1);
        channel.basicConsume(key, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                ListenerMessageLoopCallback listenerMessageLoopCallback = new ListenerMessageLoopCallback();
                listenerMessageLoopCallback.result = new String(body, "UTF-8");
                listenerMessageLoopCallback.channel = channel;
                listenerMessageLoopCallback.deliveryTag = envelope.getDeliveryTag();


                // Returning true closes the channel; a message still unacknowledged at that moment
                // goes back to the queue.
                if (listenerCallback.apply(listenerMessageLoopCallback)) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        return channel;
    }


    public static void publishMessageOnce(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection().createChannel();

        channel.exchangeDeclare("xien_once", BuiltinExchangeType.DIRECT, true);

        // deliveryMode 2 marks the message persistent. It is still dropped if no queue is bound to
        // this key on "xien_once".
        channel.basicPublish("xien_once", key, new AMQP.BasicProperties.Builder().deliveryMode(2).build(), message.getBytes("UTF-8"));
        channel.close();
    }


    public static void main(String[] args) throws Exception {
        // The listener is registered before the publish because its queue receives only messages
        // sent after it is bound.
        listenerMessage("test", res -> {
            System.out.println(res);
        }, false);
        publishMessage("test", "hello");
    }

    public static class DataSender {
        private static final int CHUNK_SIZE = 1024 * 1024;

        private Consumer<Double> receiveNotify;

        public void setReceiveNotify(Consumer<Double> receiveNotify) {
            this.receiveNotify = receiveNotify;
        }

        /**
         * Counts failures over the life of this instance, not per call: retry never goes back to
         * 0, so five retries in total are allowed across all start calls.
         */
        private int retry = 0;

        public void start(String key, InputStream inputStream) {
            try {
                // fileSize comes from available(), which is only an estimate of the bytes readable
                // without blocking and may be 0 for non-file streams.
                start(key, inputStream, inputStream.available());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void start(String key, InputStream inputStream, long fileSize) {
            DataExchangeSender sender = new DataExchangeSender();

            try {
                if (receiveNotify != null) {
                    sender.setProgressCallback((res) -> {
                        JSONObject progress = new JSONObject(res);
                        long loaded = progress.getLong("loaded");
                        long total = progress.getLong("total");
                        // This is the fraction of bytes sent, e.g. loaded 512 of total 1024 gives
                        // 0.5. With no known total (0, e.g. available() of a network stream) there
                        // is no fraction to report.
                        if (total > 0) {
                            receiveNotify.accept(loaded / (double) total);
                        }
                    });
                }

                sender.start(key, inputStream, fileSize);
            } catch (Exception e) {
                // Values 0 to 4 pass the check, so the first five failures each wait 1 s and
                // restart, and the sixth throws. reset rewinds the stream to its mark; a stream
                // without mark support throws IOException there, which ends in a RuntimeException.
                if (retry++ < 5) {
                    try {
                        Thread.sleep(1000);
                        inputStream.reset();
                        // The retry keeps the original fileSize.
                        start(key, inputStream, fileSize);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Receives data for a key into outputStream through DataExchangeReceiver. It can also publish
     * its progress on exchange "xien" with routing key key + ".ReceiveNotify".
     */
    public static class DataReceiver {
        private long heartbeatTime;
        private boolean completed = false;
        private String error;
        private boolean started = false;

        private Consumer<Double> progressCallback;

        public void setProgressCallback(Consumer<Double> progressCallback) {
            this.progressCallback = progressCallback;
        }

        private int retry = 0;

        public void start(String key, OutputStream outputStream, long timeout) throws TimeoutException {
            start(key, outputStream, timeout, null, false);
        }

        public void start(String key, OutputStream outputStream, long timeout, Consumer<Void> startCallback) throws TimeoutException {
            start(key, outputStream, timeout, startCallback, false);
        }

        public void start(String key, OutputStream outputStream, long timeout, Consumer<Void> startCallback, boolean sendReceiveNotify) throws TimeoutException {
            DataExchangeReceiver receiver = new DataExchangeReceiver();

            // Stays null unless sendReceiveNotify is true; each attempt, retries included, opens
            // and closes its own.
            Channel notifyChannel = null;

            try {
                receiver.setConnectedCallback(startCallback);

                if (sendReceiveNotify) {
                    notifyChannel = connection().createChannel();
                    notifyChannel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
                    Channel finalNotifyChannel = notifyChannel;
                    receiver.setProgressCallback(new Consumer<Double>() {
                        // Whole percent last published. Example: 0.503 gives 50, which differs
                        // from the initial 0, so "0.5" is sent; 0.507 also gives 50, so nothing is
                        // sent; 0.51 gives 51, so "0.51" is sent.
                        private int currentProgress = 0;

                        @Override
                        public void accept(Double rs) {
                            if ((int) (rs * 100) != currentProgress) {
                                currentProgress = (int) (rs * 100);
                                try {
                                    finalNotifyChannel.basicPublish("xien", key + ".ReceiveNotify", null, Double.toString((double) currentProgress / 100).getBytes("UTF-8"));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The local callback still gets the raw fraction on every call, not
                            // only when the percent changes.
                            if (progressCallback != null) {
                                progressCallback.accept(rs);
                            }
                        }
                    });
                } else {
                    receiver.setProgressCallback(progressCallback);
                }

                receiver.start(key, outputStream, timeout);
            } catch (Exception e) {
                // Same rule as DataSender: five retries over the instance's lifetime, 1 s apart.
                // The retry runs before this attempt's finally block, so both channels are closed,
                // the inner one first.
                if (retry++ < 5) {
                    try {
                        Thread.sleep(1000);
                        start(key, outputStream, timeout, startCallback, sendReceiveNotify);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    throw new RuntimeException(e);
                }
            } finally {
                // A channel closed by a failed attempt is skipped here.
                if (notifyChannel != null && notifyChannel.isOpen()) {
                    try {
                        notifyChannel.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
