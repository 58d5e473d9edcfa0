/*
 * Tests RabbitmqUtilV2 against a running broker. It covers text and byte listeners, the timeout of
 * a function listener, a work queue with manual acknowledgement and redelivery, and one-shot
 * messages acknowledged by their consumer. It also checks DataSender and DataReceiver moving a
 * stream of several MiB with progress reported on both ends. Every test takes a fresh random key,
 * and the work-queue test deletes its queue at the end.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;

/** Against the machine's broker (the pom points rabbitmq.v2.* at 127.0.0.1, guest). */
class RabbitmqUtilV2Test {

    static String key() {
        return "test." + UUID.randomUUID();
    }

    @Test
    void publishListenAndTheTimeoutOfTheFunctionListener() throws Exception {
        String key = key();
        CompletableFuture<String> text = new CompletableFuture<>();
        RabbitmqUtilV2.listenerMessage(key, text::complete, true);
        CompletableFuture<byte[]> data = new CompletableFuture<>();
        // Bytes use their own key, key plus .data, kept apart from the text listener.
        RabbitmqUtilV2.listenerData(key + ".data", bytes -> data.complete(bytes));
        RabbitmqUtilV2.publishMessage(key, "你好");
        RabbitmqUtilV2.publishData(key + ".data", new byte[] {1, 2, 3});
        assertEquals("你好", text.get(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {1, 2, 3}, data.get(10, TimeUnit.SECONDS));

        CountDownLatch timedOut = new CountDownLatch(1);
        // Nothing is published on this key, so after 500 ms the timeout callback fires and the
        // channel is closed.
        Channel silent = RabbitmqUtilV2.listenerMessage(key(), message -> true, 500, none -> timedOut.countDown());
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertFalse(silent.isOpen());
    }

    @Test
    void aWorkQueueRedeliversWhatIsNotAcknowledged() throws Exception {
        String key = key();
        // The message is queued before any listener exists and waits there.
        RabbitmqUtilV2.publishMessageLoop(key, "任务1");
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Returning true ends the listener. The first call returns false, so the listener stays
        // open for the redelivery.
        Channel channel = RabbitmqUtilV2.listenerMessageLoop(key, callback -> {
            seen.add(callback.getResult());
            boolean first = seen.size() == 1;
            callback.ack(!first); // the first delivery is refused and comes back
            if (!first) {
                done.countDown();
            }
            return !first;
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The same message is seen twice: refused once, then acknowledged.
        assertEquals(List.of("任务1", "任务1"), seen);
        Thread.sleep(300);
        assertFalse(channel.isOpen());
        try (Channel cleanup = RabbitmqUtilV2.connection.createChannel()) {
            // The acknowledged message has left the queue, so its count is 0 before the queue is
            // deleted.
            assertEquals(0, cleanup.queueDeclarePassive(key).getMessageCount());
            cleanup.queueDelete(key);
        }
    }

    @Test
    void aOneShotMessageIsAcknowledgedByItsListener() throws Exception {
        String key = key();
        RabbitmqUtilV2.MessageOnce once = new RabbitmqUtilV2.MessageOnce(false);
        CompletableFuture<String> received = new CompletableFuture<>();
        // The consumer is set before listening and acknowledges the message itself with ack(true).
        once.setConsumer(message -> {
            received.complete(message);
            once.ack(true);
        });
        Channel channel = RabbitmqUtilV2.listenerMessageOnce(key, once);
        RabbitmqUtilV2.publishMessageOnce(key, "一次性消息");
        assertEquals("一次性消息", received.get(10, TimeUnit.SECONDS));
        channel.close();
    }

    @Test
    void aStreamOfAFewMiBIsTransferredWithProgressToTheEnd() throws Exception {
        String key = key();
        // An odd length of 3 MiB plus 12,345 bytes, so no power-of-two chunk size divides it
        // evenly. The fixed seed gives the same content on every run.
        byte[] data = new byte[3 * 1024 * 1024 + 12345];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Double> receiverProgress = new CopyOnWriteArrayList<>();
        List<Double> senderProgress = new CopyOnWriteArrayList<>();
        CountDownLatch connected = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();

        RabbitmqUtilV2.DataReceiver receiver = new RabbitmqUtilV2.DataReceiver();
        receiver.setProgressCallback(receiverProgress::add);
        // start blocks until the transfer ends, so the receiver runs on its own thread and records
        // any failure for the main thread.
        Thread receiving = new Thread(() -> {
            try {
                // The receiver times out after 10 seconds. The callback counts down connected,
                // which the main thread awaits before the sender starts.
                receiver.start(key, out, 10000, none -> connected.countDown(), true);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        receiving.start();
        assertTrue(connected.await(10, TimeUnit.SECONDS));

        RabbitmqUtilV2.DataSender sender = new RabbitmqUtilV2.DataSender();
        sender.setReceiveNotify(senderProgress::add);
        // Given the total length, the progress values on both sides are fractions that must end at
        // exactly 1.0.
        sender.start(key, new ByteArrayInputStream(data), data.length);
        // Waits up to 20 seconds for the receiving thread to finish.
        receiving.join(20000);

        assertNull(failure.get());
        assertArrayEquals(data, out.toByteArray());
        assertEquals(1.0, receiverProgress.get(receiverProgress.size() - 1));
        assertEquals(1.0, senderProgress.get(senderProgress.size() - 1));
        // A first report below 1.0 shows that progress arrives during the transfer, not only at
        // its end.
        assertTrue(receiverProgress.get(0) < 1.0);

        RabbitmqUtilV2.DataReceiver alone = new RabbitmqUtilV2.DataReceiver(); // no sender: the caller's timeout ends it
        // With a 500 ms timeout and no sender, start throws a RuntimeException; the 40-second
        // limit fails the test if the receiver never gives up.
        assertTimeoutPreemptively(Duration.ofSeconds(40), () -> assertThrows(RuntimeException.class, () -> alone.start(key(), new ByteArrayOutputStream(), 500)));
    }
}
