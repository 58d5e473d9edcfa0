/*
 * Provides static helpers that publish to and consume from the RabbitMQ direct exchanges "xien",
 * "xien_once" and "xien_data", all over one connection opened in the static initializer. Each
 * helper opens its own channel on that connection. Listeners declare a queue, bind it to the
 * routing key, register a DefaultConsumer and return the channel, so the caller, the callback's
 * result or a timer can close it later. A listener has to be bound before the matching publish,
 * because a direct exchange delivers only to queues bound at that moment. DataSender and
 * DataReceiver stream bytes over "xien_data" as chunks ending with an empty message, and main
 * starts the sender only from the receiver's start callback.
 */
package util;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

public class RabbitmqUtilV2bak {
    /**
     * Shared by every helper and by DataSender and DataReceiver; assigned once in the static block
     * and left unset if that connect throws.
     */
    static Connection connection;
    static ConnectionFactory factory = new ConnectionFactory();

    static {
        // Each setting can be overridden by a system property, and the given default is used when
        // the property is absent; Integer.getInteger parses the port property as an int.
        factory.setHost(System.getProperty("rabbitmq.v2bak.host", "mq.example"));
        factory.setPort(Integer.getInteger("rabbitmq.v2bak.port", 5672));
        factory.setUsername(System.getProperty("rabbitmq.v2bak.username", "admin"));
        factory.setPassword(System.getProperty("rabbitmq.v2bak.password", "CHANGE_ME"));
        factory.setAutomaticRecoveryEnabled(true);  //启用自动重连
        factory.setNetworkRecoveryInterval(5000);  //设置自动重连的时间间隔为5秒
        factory.setRequestedHeartbeat(30);  //设置心跳超时时间为30秒
        factory.setConnectionTimeout(30000);  //设置连接超时时间为30秒

        try {
            // Runs when the class is loaded, so the first use of any member opens the shared
            // connection.
            connection = factory.newConnection();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a further connection from the same configured factory, separate from the shared one.
     */
    private static Connection newConnection() throws IOException, TimeoutException {
        return factory.newConnection();
    }

    /**
     * 监听消息
     *
     * @param key       监听的key
     * @param consumer  监听到的消息
     * @param autoClose 收到消息后是否关闭channel
     * @return Channel
     * @throws IOException
     * @throws TimeoutException
     */
    public static Channel listenerMessage(String key, Consumer<String> consumer, boolean autoClose) throws IOException, TimeoutException {
        // Each call gets a fresh channel and a server-named, exclusive, auto-delete queue from the
        // no-argument queueDeclare, so every listener on the same key receives its own copy of
        // each message, and the queue goes away once its consumer is gone with the channel.
        Channel channel = connection.createChannel();
        // Redeclaring a durable direct exchange with identical arguments has no further effect,
        // which lets every helper declare it without caring which runs first.
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);
        // With autoAck true the broker counts a message as handled as soon as it is sent, so an
        // exception in the consumer does not bring the message back.
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {
                consumer.accept(new String(body, "UTF-8"));
                // With autoClose the channel is closed after the first delivery is handed to the
                // consumer; the isOpen check skips the close when the channel is already closed,
                // for example by the caller.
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
     * 监听queueName队列的消息
     *
     * @param consumer
     * @throws IOException
     * @throws TimeoutException
     */
    public static void listenerQueueMessage(String queueName, Consumer<String> consumer) throws IOException, TimeoutException {
        // The try-with-resources closes the channel only after the sleep ends, that is, when the
        // calling thread is interrupted; until then the caller blocks while deliveries run on the
        // client's consumer threads.
        try (Channel channel = connection.createChannel();) {
            // Named, durable, non-exclusive and not auto-deleted, so the queue outlives this call,
            // and processes calling with the same name share it, each message going to one of
            // their consumers.
            channel.queueDeclare(queueName, true, false, false, null);
            channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                           byte[] body) throws IOException {
                    consumer.accept(new String(body, "UTF-8"));
                }
            });
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) { // 阻塞直到线程中断
            // The channel has already been closed by the try-with-resources when this runs, which
            // cancels the consumer; re-setting the flag lets the caller see the interrupt.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * 监听消息
     *
     * @param key      监听的key
     * @param listener 返回true则停止监听
     * @return channel
     * @throws IOException
     */
    public static Channel listenerMessage(String key, Function<String, Boolean> listener) throws IOException {
        // A timeout of 0 fails the timeout > 0 test, so no timer is scheduled and the null timeout
        // callback is never used.
        return listenerMessage(key, listener, 0, null);
    }

    /**
     * 消息回调
     */
    public static class ListenerMessageLoopCallback {
        /**
         * Filled in by listenerMessageLoop's consumer for a single delivery, so ack goes out on
         * the channel that received that message and with its delivery tag.
         */
        private Channel channel;
        private long deliveryTag;
        private String result;


        /**
         * 确认消息
         *
         * @param ack
         */
        public void ack(boolean ack) {
            try {
                // true acknowledges only this tag (multiple is false); false rejects it with
                // requeue set, so the broker delivers the message again; an IOException is
                // rethrown unchecked.
                if (ack) {
                    channel.basicAck(deliveryTag, false);
                } else {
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
     * 监听循环消息
     *
     * @param key              队列名称
     * @param listenerCallback 回调
     * @return
     * @throws IOException
     */
    public static Channel listenerMessageLoop(String key, Function<ListenerMessageLoopCallback, Boolean> listenerCallback) throws IOException {
        // Unlike listenerMessage, the queue is named after the key itself (non-durable, shared,
        // auto-delete), so several loop listeners on one key take turns with messages instead of
        // each getting a copy. publishMessageLoop declares the same queue with the same arguments,
        // so either side may come first.
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.queueDeclare(key, false, false, true, null);
        channel.queueBind(key, "xien", key);
        // Prefetch 1 together with manual ack means the broker sends the next message on this
        // channel only after the callback acks or nacks the current one; a callback that never
        // calls ack stalls this listener.
        channel.basicQos(1);//一次只消费一个消息
        // With autoAck false, messages still unacknowledged when the channel closes are returned
        // to the queue by the broker.
        channel.basicConsume(key, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {
                ListenerMessageLoopCallback listenerMessageLoopCallback = new ListenerMessageLoopCallback();
                listenerMessageLoopCallback.result = new String(body, "UTF-8");
                listenerMessageLoopCallback.channel = channel;
                listenerMessageLoopCallback.deliveryTag = envelope.getDeliveryTag();
                // Returning true closes the channel and so stops consumption. For example, a
                // callback that returns true without calling ack leaves its message
                // unacknowledged, and the close puts it back in the queue for another listener.
                if (listenerCallback.apply(listenerMessageLoopCallback)) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        // handleDelivery may only throw IOException, so the TimeoutException from
                        // close is wrapped unchecked.
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        return channel;
    }

    /**
     * 监听消息
     *
     * @param key             监听的key
     * @param listener        返回true则停止监听
     * @param timeout         超时时间(毫秒)
     * @param timeoutCallback
     * @return
     * @throws IOException
     */
    public static Channel listenerMessage(String key, Function<String, Boolean> listener, long timeout, Consumer timeoutCallback) throws IOException {
        // Same per-listener server-named queue pattern as the first overload; here the listener's
        // return value decides when to stop, with true closing the channel.
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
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
        // A one-shot timer fires after timeout milliseconds. If the channel is still open, it
        // closes the channel and then calls timeoutCallback with null. For example, with timeout
        // 5000, a listener that has not returned true within 5 s gets closed and the callback
        // fires; if the listener stopped earlier, isOpen is false and the callback is skipped.
        if (timeout > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (channel.isOpen()) {
                        try {
                            channel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                        // The callback is a raw Consumer, so it is simply handed null.
                        if (timeoutCallback != null) timeoutCallback.accept(null);
                    }
                }
            }, timeout);
        }
        return channel;
    }

    /**
     * 接受消息后可以手动反馈是否接受成功
     * 如果反馈接受失败，则消息将再次进入队列
     */
    public static class MessageOnce {
        /**
         * channel and ackTag are overwritten on each delivery, so ack always refers to the
         * delivery recorded last.
         */
        private Channel channel;
        private long ackTag;
        private boolean autoClose;
        private Consumer<String> consumer;

        /**
         * The consumer must be set through setConsumer before the first delivery, because
         * handleDelivery calls it directly.
         */
        public MessageOnce(boolean autoClose) {
            this.autoClose = autoClose;
        }

        public void setConsumer(Consumer<String> consumer) {
            this.consumer = consumer;
        }

        /**
         * true acknowledges just the recorded tag; false rejects it with requeue, so the broker
         * offers it again.
         */
        public void ack(boolean accept) {
            try {
                if (accept) {
                    channel.basicAck(ackTag, false);
                } else {
                    channel.basicNack(ackTag, false, true);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 监听xien_once交换机上的消息，消息需通过MessageOnce手动确认
     * 如果autoClose为true，收到消息后关闭channel，不再接收
     *
     * @param key
     * @param messageOnce
     * @return
     * @throws IOException
     */
    public static Channel listenerMessageOnce(String key, MessageOnce messageOnce) throws IOException {
        // Per-listener server-named queue bound to "xien_once" with manual acknowledgement, so the
        // consumer decides through MessageOnce.ack whether each message counts as handled.
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien_once", BuiltinExchangeType.DIRECT, true);
        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien_once", key);
        channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {
                messageOnce.channel = channel;
                messageOnce.ackTag = envelope.getDeliveryTag();
                // The consumer runs before the channel is closed, so with autoClose it has to call
                // messageOnce.ack inside accept; once accept returns, the channel is closed.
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
     * 监听数据
     *
     * @param key      监听的key
     * @param listener 返回true则停止监听
     * @throws IOException
     */
    public static Channel listenerData(String key, Function<byte[], Boolean> listener) throws IOException {
        // Same flow as listenerMessage with a stop function, but the raw message body is handed
        // over without decoding.
        Channel channel = connection.createChannel();

        // 声明交换机
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        // 消息队列
        String queueName = channel.queueDeclare().getQueue();

        // 将队列绑定到交换机并设置路由键
        channel.queueBind(queueName, "xien", key);

        // Auto-ack again, so a message counts as handled when delivered, whatever the listener
        // returns.
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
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
     * 发送数据
     *
     * @param key  发送的key
     * @param data 数据
     * @throws IOException
     * @throws TimeoutException
     */
    public static void publishData(String key, byte[] data) throws IOException, TimeoutException {
        // A channel is opened and closed per publish. The exchange is declared first because
        // publishing to an exchange that does not exist fails on the broker; with no properties
        // the message is sent as transient.
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.basicPublish("xien", key, null, data);
        channel.close();
    }

    /**
     * 发布消息
     * @param key 消息的key
     * @param message 消息的内容
     * @throws IOException
     * @throws TimeoutException
     */
    public static void publishMessage(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        // Encoded as UTF-8 to match the decoding in the string listeners.
        channel.basicPublish("xien", key, null, message.getBytes("UTF-8"));
        channel.close();
    }

    /**
     * 发布消息(Loop)
     * @param key
     * @param message
     * @throws IOException
     * @throws TimeoutException
     */
    public static void publishMessageLoop(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        // Declaring and binding the key-named queue before publishing lets the message wait in
        // that queue even when no listenerMessageLoop is consuming yet, unlike publishMessage,
        // which only reaches queues already bound.
        channel.queueDeclare(key, false, false, true, null);
        channel.queueBind(key, "xien", key);
        channel.basicPublish("xien", key, null, message.getBytes("UTF-8"));
        channel.close();
    }

    /**
     * 发布持久化消息到xien_once交换机
     * @param key
     * @param message
     * @throws IOException
     * @throws TimeoutException
     */
    public static void publishMessageOnce(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection.createChannel();
        // A separate exchange, so these messages reach only queues bound by listenerMessageOnce.
        channel.exchangeDeclare("xien_once", BuiltinExchangeType.DIRECT, true);
        channel.basicPublish("xien_once", key, new AMQP.BasicProperties.Builder().deliveryMode(2/*消息持久化*/).build(), message.getBytes("UTF-8"));
        channel.close();
    }


    public static void main(String[] args) throws Exception {
        // The receiver's start blocks this thread until the empty end chunk arrives, or until
        // 60000 ms pass without any delivery. The sender is launched from the start callback
        // because chunks published before the receiver's queue is bound would be dropped by the
        // direct exchange.
        String key = "file_transmission";
        FileInputStream input = new FileInputStream("C:\\Users\\user\\Videos\\input.mp4");
        // 接收方开始接收（队列已绑定）后，在另一个线程中发送
        new DataReceiver().start(key, new FileOutputStream("C:\\Users\\user\\Videos\\input.outs.mp4"), 60000,
                started -> new Thread(() -> new DataSender().start(key, input)).start());
    }


    public static class DataSender {
        /**
         * 1024 * 1024 = 1048576 bytes; each read fills at most this much and is published as one
         * message.
         */
        private static final int CHUNK_SIZE = 1024 * 1024;// 每次读取的chunk大小
        /**
         * Optional; when set, start also consumes key + ".receive", where a receiver started with
         * sendReceiveNotify reports each chunk's byte count and finally "done".
         */
        private Consumer<String> receiveNotify;

        public void setReceiveNotify(Consumer<String> receiveNotify) {
            this.receiveNotify = receiveNotify;
        }

        public void start(String key, InputStream inputStream) {
            Channel receiveNotifyChannel = null;
            // Closing the reader at the end also closes inputStream, and closing the channel
            // cancels the notify consumer registered on it.
            try (Channel channel = RabbitmqUtilV2bak.connection.createChannel(); ReadableByteChannel reader = Channels.newChannel(inputStream);) {
                // One direct buffer is reused for every read.
                ByteBuffer buffer = ByteBuffer.allocateDirect(CHUNK_SIZE);
                channel.exchangeDeclare("xien_data", BuiltinExchangeType.DIRECT, true);

                if (receiveNotify != null) {
                    String queueName = channel.queueDeclare().getQueue();
                    channel.queueBind(queueName, "xien_data", key + ".receive");
                    channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                                   byte[] body) throws IOException {
                            receiveNotify.accept(new String(body, "UTF-8"));
                        }
                    });
                }


                // read returns -1 only at the end of the stream, and may return less than a full
                // buffer. For example, a 2.5 MiB stream read in full buffers yields chunks of
                // 1048576, 1048576 and 524288 bytes. After flip, get drains the buffer, so the
                // inner loop publishes once per read, and the hasRemaining guard means a zero-byte
                // read publishes nothing, which matters because an empty message is the end
                // marker.
                while (reader.read(buffer) != -1) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        byte[] chunk = new byte[buffer.remaining()];
                        buffer.get(chunk);
                        System.out.println("发送数据：" + chunk.length);
                        channel.basicPublish("xien_data", key, null, chunk);
                    }
                    // Resets position to 0 and limit to capacity so the next read starts at the
                    // front.
                    buffer.clear();
                }
                //走到这里说明数据发送完了，可以通知接收者了,接受者通过空的chunk来判断是否完成
                channel.basicPublish("xien_data", key, null, new byte[0]);

            } catch (IOException e) {
                // Checked exceptions are rethrown unchecked, so start declares none; in main the
                // sender thread ends with that exception.
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            } finally {
                if (receiveNotifyChannel != null) {
                    try {
                        receiveNotifyChannel.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } catch (TimeoutException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }


    public static class DataReceiver {
        /**
         * Updated on every delivery and compared against the timeout by the waiting loop, so the
         * timeout measures the quiet time since the last message, not total transfer time.
         */
        private long heartbeatTime; // 上次心跳的时间
        /**
         * Volatile because the consumer thread sets completed and error while the thread inside
         * start polls them.
         */
        private volatile boolean completed = false; // 是否完成
        private volatile String error;
        private boolean started = false;
        private Consumer<Long> byteReceivedCallback; // 接收到数据时回调本次接收的字节数


        public void setReceiveCallback(Consumer<Long> byteReceivedCallback) {
            this.byteReceivedCallback = byteReceivedCallback;
        }

        /**
         * Uses no start callback and sends no receive notifications.
         */
        public void start(String key, OutputStream outputStream, long timeout) throws TimeoutException {
            start(key, outputStream, timeout, null, false);
        }

        /**
         * Adds a start callback and still sends no receive notifications.
         */
        public void start(String key, OutputStream outputStream, long timeout, Consumer<Void> startCallback) throws TimeoutException {
            start(key, outputStream, timeout, startCallback, false);
        }

        /**
         * 获取file数据
         * @param key
         * @param outputStream
         * @param timeout
         * @param sendReceiveNotify 是否通知接收
         */
        public void start(String key, OutputStream outputStream, long timeout, Consumer<Void> startCallback, boolean sendReceiveNotify) {
            // Reset here so the timeout counts from the start of this call until the first chunk
            // arrives.
            this.heartbeatTime = System.currentTimeMillis();
            // Closing this channel at the end of a successful transfer also closes outputStream.
            WritableByteChannel writeChannel = Channels.newChannel(outputStream);
            try (Channel channel = RabbitmqUtilV2bak.connection.createChannel();) {
                channel.exchangeDeclare("xien_data", BuiltinExchangeType.DIRECT, true);
                //创建一个由服务器命名的临时队列
                String queueName = channel.queueDeclare("", false, true, true, null).getQueue();

                // 将队列绑定到交换机并设置路由键
                channel.queueBind(queueName, "xien_data", key);
                // Acknowledgement is manual here (autoAck false): the end marker and each written
                // data chunk are acknowledged.
                channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                               byte[] body) throws IOException {
                        // Every delivery, including the end marker or an error message, refreshes
                        // the heartbeat.
                        heartbeatTime = System.currentTimeMillis();
                        // An empty body is the end marker that DataSender publishes after its last
                        // chunk.
                        if (body.length == 0) {
                            //空数据表示发送完毕，先手动确认该消息
                            channel.basicAck(envelope.getDeliveryTag(), false);
                            //将完成标志设置为true
                            completed = true;
                            // Sent on key + ".receive", where a DataSender with receiveNotify set
                            // is listening.
                            if (sendReceiveNotify) {
                                channel.basicPublish("xien_data", key + ".receive", null, "done".getBytes());
                            }
                        } else {
                            //判断是否是错误信息
                            String testMsg = new String(body, 0, body.length > 1024 ? 1024 : body.length, "UTF-8");
                            // Only the first 1024 bytes at most are decoded for this check; for
                            // example, a 1048576-byte chunk is tested on its first 1024 bytes
                            // only. An error message is not written or acknowledged; it ends the
                            // wait, and start then throws with its trimmed text.
                            if (testMsg.startsWith("ERROR:")) {
                                error = testMsg.trim();
                                completed = true;
                                return;
                            }
                            //写入文件
                            writeChannel.write(ByteBuffer.wrap(body));
                            // Acknowledged only after the chunk has been written to the output.
                            channel.basicAck(envelope.getDeliveryTag(), false);
                            if (sendReceiveNotify) {
                                // The progress message is the chunk length as decimal text, for
                                // example "1048576" for a full chunk.
                                channel.basicPublish("xien_data", key + ".receive", null, Integer.toString(body.length).getBytes());
                            }
                            //返回接收到的字节数
                            if (byteReceivedCallback != null) {
                                // Called once per data chunk with that chunk's size, so summing
                                // the values gives the bytes written so far.
                                byteReceivedCallback.accept((long) body.length);
                            }

                        }
                    }
                });

                // Called only after the queue is bound and the consumer registered, so a sender
                // started from here cannot publish before the binding exists.
                if (startCallback != null) {
                    startCallback.accept(null);
                }
                // Polls every millisecond. With timeout 60000, a last delivery at 10 s and nothing
                // afterwards, the check fails at about 70 s, and the RuntimeException leaves start
                // while the try-with-resources closes the channel and its auto-delete queue.
                while (!completed) {
                    if (System.currentTimeMillis() - heartbeatTime > timeout) {
                        throw new RuntimeException("获取数据超时");
                    }
                    Thread.sleep(1);
                    if (completed) {
                        break;
                    }
                }
                // An error message ends the wait the same way as the end marker and surfaces here
                // as an exception carrying its text.
                if (error != null) {
                    throw new RuntimeException(error);
                }
                // Reached only on success; this also closes outputStream.
                writeChannel.close();
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // before the broader IOException clause.
                throw new RuntimeException(e);
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                // Within the try block, only closing the channel throws the checked
                // TimeoutException. The whole receive then restarts with the same arguments, on a
                // fresh server-named queue, writing to the same output stream.
                System.err.println("消息服务连接超时，尝试重新连接。");
                start(key, outputStream, timeout, startCallback, sendReceiveNotify);
                return;
            }
        }
    }


}
