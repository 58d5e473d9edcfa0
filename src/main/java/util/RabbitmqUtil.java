/*
 * Sends and receives UTF-8 strings by routing key through a durable direct exchange "xien", using
 * one connection opened when the class loads. Each listener call gets its own channel, a
 * server-named queue bound to the key, and an auto-ack consumer. The returned channel is the
 * handle that ends the subscription: closing it stops delivery. Publishing opens and closes a
 * channel per message. publishMessageLoop instead writes straight to a queue named by the key.
 */
package util;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

public class RabbitmqUtil {

    /**
     * Shared by all methods, while channels are created per call. If opening it fails in the
     * static block, the error is only printed.
     */
    static Connection connection;

    static {
        ConnectionFactory factory = new ConnectionFactory();
        // Host, port and credentials come from system properties, with built-in defaults used when
        // a property is unset.
        factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
        factory.setPort(Integer.getInteger("rabbitmq.port", 5672));
        factory.setUsername(System.getProperty("rabbitmq.username", "guest"));
        factory.setPassword(System.getProperty("rabbitmq.password", "guest"));

        // After a network failure, the client retries every 5 seconds. It uses 30-second
        // heartbeats and a 30-second connection timeout.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(5000); // 重连间隔5秒
        factory.setRequestedHeartbeat(30); // 心跳间隔
        factory.setConnectionTimeout(30000);

        try {
            connection = factory.newConnection();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    public static Channel listenerMessage(String key, Consumer<String> consumer,boolean autoClose) throws IOException, TimeoutException {
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        // The no-argument declare makes an exclusive, auto-delete, server-named queue. Each
        // listener gets its own copy of messages, and only those published after this binding.
        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);
        // With auto-ack, a message is acknowledged on delivery, so one whose consumer throws is
        // not redelivered.
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                consumer.accept(new String(body, "UTF-8"));
                // When autoClose is set, the listener stops after its first message. The isOpen
                // check skips closing a channel that is already closed.
                if (autoClose&&channel.isOpen()) try {
                    channel.close();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        });
        return channel;
    }

    public static Channel listenerMessage(String key, Function<String, Boolean> listener) throws IOException {
        // A timeout of 0 disables the timer below, so the null callback is never invoked.
        return listenerMessage(key, listener, 0, null);
    }

    /**
     * @param key      key
     * @param listener 消息监听
     * @param timeout  超时时间
     */
    public static Channel listenerMessage(String key, Function<String, Boolean> listener, final long timeout, Consumer timeoutCallback) throws IOException {
        Channel channel = connection.createChannel();
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        String queueName = channel.queueDeclare().getQueue();
        channel.queueBind(queueName, "xien", key);
        channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                // The listener returns true to stop listening, which closes the channel. Returning
                // false keeps it consuming.
                if (listener.apply(new String(body, "UTF-8"))) {
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The task fires once after timeout milliseconds. It only closes the channel and calls the
        // callback if the listener hasn't already closed it, so a stop and a timeout never both
        // report.
        if (timeout > 0)
            new Timer().schedule(new TimerTask() {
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
                        // Runs after the close attempt, even if closing threw.
                        timeoutCallback.accept(null);
                    }
                }
            }, timeout);
        return channel;
    }

    public static void publishMessage(String key, String message) throws IOException, TimeoutException

    {
        Channel channel = connection.createChannel();
        // The exchange is declared here too, so publishing works before any listener exists. With
        // no queue bound to the key, the direct exchange drops the message.
        channel.exchangeDeclare("xien", BuiltinExchangeType.DIRECT, true);
        channel.basicPublish("xien", key, null, message.getBytes("UTF-8"));
        channel.close();
    }


    public static void publishMessageLoop(String key, String message) throws IOException, TimeoutException {
        Channel channel = connection.createChannel();
        // This declares a non-durable, non-exclusive, non-auto-delete queue named by the key.
        // Publishing to the default exchange "" routes by queue name, so the message waits there.
        // Listeners bound to "xien" never see it.
        channel.queueDeclare(key, false, false, false, null);
        channel.basicPublish("", key, null, message.getBytes("UTF-8"));
        channel.close();
    }

    public static void main(String[] args) throws IOException, TimeoutException {
        // The listener is registered first, so its queue is bound before the ten publishes below.
        // Publish errors are silently ignored.
        listenerMessage("test.hello",(msg)->{
            System.out.println(msg);
        },false);
        for(int i=0;i<10;i++){
            try {
                publishMessage("test.hello", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"/"+i);
            }catch (Exception e){
            }
        }


    }


}
