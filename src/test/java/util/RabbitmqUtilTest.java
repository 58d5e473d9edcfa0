/*
 * Tests RabbitmqUtil against a running broker. Routing-key listeners either keep or close their
 * channel, a function listener stops when it returns true or after a timeout, and queued messages
 * are fetched with basicGet. Each test uses a fresh random key so that queues and bindings from
 * other runs do not interfere.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

/** Against the machine's broker (the pom points rabbitmq.host at 127.0.0.1). */
class RabbitmqUtilTest {

    /**
     * A unique key with the test. prefix on every call.
     */
    static String key() {
        return "test." + UUID.randomUUID();
    }

    @Test
    void publishedMessagesReachTheListenersOfTheirKey() throws Exception {
        String key = key();
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch two = new CountDownLatch(2);
        Channel listener = RabbitmqUtil.listenerMessage(key, message -> {
            received.add(message);
            two.countDown();
        }, false);
        CountDownLatch once = new CountDownLatch(1);
        Channel autoClosing = RabbitmqUtil.listenerMessage(key, message -> once.countDown(), true);
        RabbitmqUtil.publishMessage(key, "你好");
        // The other. key must reach neither listener, so received holds only the two messages sent
        // on key.
        RabbitmqUtil.publishMessage("other." + key, "不是这个键");
        RabbitmqUtil.publishMessage(key, "第二条");
        assertTrue(two.await(10, TimeUnit.SECONDS));
        assertTrue(once.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("你好", "第二条"), received);
        // The channel closes after the callback returns, so a short wait lets that happen before
        // the check.
        Thread.sleep(500);
        assertFalse(autoClosing.isOpen());
        listener.close();
    }

    @Test
    void functionListenerEndsOnTrueOrTimesOut() throws Exception {
        String key = key();
        List<String> seen = new CopyOnWriteArrayList<>();
        // The channel closes once the function returns true, here on the message stop; adding to a
        // list always returns true, so only the equals test decides.
        Channel untilStop = RabbitmqUtil.listenerMessage(key, message -> seen.add(message) && message.equals("stop"));
        RabbitmqUtil.publishMessage(key, "go");
        RabbitmqUtil.publishMessage(key, "stop");
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the channel closes.
        while (untilStop.isOpen() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(untilStop.isOpen());
        assertEquals(List.of("go", "stop"), seen);

        CountDownLatch timedOut = new CountDownLatch(1);
        // Nothing is ever sent on this key, so after 500 ms the timeout callback runs and the
        // channel is closed.
        Channel silent = RabbitmqUtil.listenerMessage(key(), message -> true, 500, none -> timedOut.countDown());
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertFalse(silent.isOpen());
    }

    @Test
    void loopMessagesWaitInTheirQueue() throws Exception {
        String key = key();
        RabbitmqUtil.publishMessageLoop(key, "任务1");
        try (Channel channel = RabbitmqUtil.connection.createChannel()) {
            // The message waits in a queue named after the key; basicGet with autoAck takes it,
            // and the queue is deleted afterwards.
            GetResponse response = channel.basicGet(key, true);
            assertEquals("任务1", new String(response.getBody(), "UTF-8"));
            channel.queueDelete(key);
        }
    }
}
