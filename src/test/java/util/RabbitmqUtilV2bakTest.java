/*
 * Tests the RabbitMQ helper RabbitmqUtilV2bak against a live broker, covering three kinds of
 * traffic: plain text messages, byte streams sent in chunks, and error or timeout endings of a
 * stream. Each test uses a fresh random routing key, so its queues never meet those of another
 * run. Stream tests start a DataReceiver on its own thread through receive() and wait until it
 * reports that it is listening before any data is sent. Only after that do they start the
 * DataSender or publish a raw chunk.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

/** Against the machine's broker (the pom points rabbitmq.v2bak.* at 127.0.0.1, guest). */
class RabbitmqUtilV2bakTest {

    /**
     * The UUID keeps keys unique across runs, so messages left on the broker by an earlier run are
     * never read here.
     */
    static String key() {
        return "test." + UUID.randomUUID();
    }

    /** Starts a receiver on another thread; returns once it listens. */
    static Thread receive(String key, ByteArrayOutputStream out, long timeout, List<Long> chunks, AtomicReference<Throwable> failure) throws Exception {
        // The receiver's connect callback counts this latch down, so the sender starts only after
        // the receiver is listening. A sender that started first could publish chunks no one
        // hears.
        CountDownLatch connected = new CountDownLatch(1);
        RabbitmqUtilV2bak.DataReceiver receiver = new RabbitmqUtilV2bak.DataReceiver();
        // Each chunk is recorded as a Long. The stream test later sums these values and expects
        // the total number of bytes sent.
        receiver.setReceiveCallback(chunks::add);
        Thread receiving = new Thread(() -> {
            try {
                receiver.start(key, out, timeout, none -> connected.countDown(), true);
            } catch (Throwable e) {
                // An exception on this thread would not reach the test by itself, so it is stored
                // for the assertions to inspect.
                failure.set(e);
            }
        });
        receiving.start();
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        return receiving;
    }

    @Test
    void messagesWorkQueueAndOneShot() throws Exception {
        String key = key();
        CompletableFuture<String> text = new CompletableFuture<>();
        // The listener is registered before the publish so that the message has a consumer when it
        // arrives.
        RabbitmqUtilV2bak.listenerMessage(key, text::complete, true);
        RabbitmqUtilV2bak.publishMessage(key, "你好");
        assertEquals("你好", text.get(10, TimeUnit.SECONDS));

        // Here the publish comes before the listener: the test expects the loop message to wait in
        // the key + ".loop" queue until a consumer attaches.
        RabbitmqUtilV2bak.publishMessageLoop(key + ".loop", "任务");
        CompletableFuture<String> task = new CompletableFuture<>();
        RabbitmqUtilV2bak.listenerMessageLoop(key + ".loop", callback -> {
            callback.ack(true);
            task.complete(callback.getResult());
            return true;
        });
        assertEquals("任务", task.get(10, TimeUnit.SECONDS));

        RabbitmqUtilV2bak.MessageOnce once = new RabbitmqUtilV2bak.MessageOnce(false);
        CompletableFuture<String> oneShot = new CompletableFuture<>();
        once.setConsumer(message -> {
            once.ack(true);
            oneShot.complete(message);
        });
        RabbitmqUtilV2bak.listenerMessageOnce(key, once);
        RabbitmqUtilV2bak.publishMessageOnce(key, "一次性消息");
        assertEquals("一次性消息", oneShot.get(10, TimeUnit.SECONDS));
        // The ".loop" queue outlives the test, so it is deleted here.
        try (Channel cleanup = RabbitmqUtilV2bak.connection.createChannel()) {
            cleanup.queueDelete(key + ".loop");
        }
    }

    @Test
    void aStreamIsTransferredAndTheSenderHearsEveryChunk() throws Exception {
        String key = key();
        // The buffer holds 2,097,152 + 777 = 2,097,929 bytes, so the size is not a round
        // power-of-two multiple. The fixed seed 3 makes the contents the same on every run.
        byte[] data = new byte[2 * 1024 * 1024 + 777];
        new Random(3).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Long> chunks = new CopyOnWriteArrayList<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread receiving = receive(key, out, 10000, chunks, failure);

        List<String> notices = new CopyOnWriteArrayList<>();
        RabbitmqUtilV2bak.DataSender sender = new RabbitmqUtilV2bak.DataSender();
        sender.setReceiveNotify(notices::add);
        sender.start(key, new ByteArrayInputStream(data));
        // The join is bounded at 20 s, so a receiver that never finishes fails the assertions
        // below instead of hanging the test.
        receiving.join(20000);

        assertNull(failure.get());
        assertArrayEquals(data, out.toByteArray());
        assertEquals(data.length, chunks.stream().mapToLong(Long::longValue).sum());

        Path input = Path.of("C:\\Users\\user\\Videos\\input.mp4"); // main's own files, in the working directory here
        Files.write(input, data);
        // main is expected to copy the input file written just above into the output file read
        // below, within 30 s.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> RabbitmqUtilV2bak.main(new String[0]));
        assertArrayEquals(data, Files.readAllBytes(Path.of("C:\\Users\\user\\Videos\\input.outs.mp4")));
    }

    @Test
    void anErrorChunkOrSilenceEndsTheReceiverWithAnError() throws Exception {
        String key = key();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread receiving = receive(key, new ByteArrayOutputStream(), 10000, new CopyOnWriteArrayList<>(), failure);
        try (Channel channel = RabbitmqUtilV2bak.connection.createChannel()) {
            // The exchange is declared as a durable direct exchange. RabbitMQ closes the channel
            // if an existing exchange of that name was declared with other properties.
            channel.exchangeDeclare("xien_data", BuiltinExchangeType.DIRECT, true);
            // A chunk whose text starts with "ERROR:" is expected to end the receiver, and its
            // whole text becomes the exception message.
            channel.basicPublish("xien_data", key, null, "ERROR: 源文件不存在".getBytes("UTF-8"));
        }
        receiving.join(10000);
        assertEquals("ERROR: 源文件不存在", failure.get().getMessage());

        AtomicReference<Throwable> silence = new AtomicReference<>();
        // With a 500 ms timeout and no sender on the fresh key, the receiver is expected to fail
        // with the timeout message.
        receive(key(), new ByteArrayOutputStream(), 500, new CopyOnWriteArrayList<>(), silence).join(10000);
        assertEquals("获取数据超时", silence.get().getMessage());
    }
}
