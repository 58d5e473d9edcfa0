/*
 * Drives GpuInstanceManager through one rented host's whole life against the backend prepared by
 * StandIns. The steps are billing lookup, status monitoring, stop, a start refused because the
 * host is taken, restore, edit and delete. Two polling helpers wait up to 15 seconds for a status:
 * one reads getGpuInstance again and again, the other collects what startMonitoring reports into a
 * list that other threads can write to. A second test checks that monitoring an unknown instance
 * reports a single error, and a third checks the static state classifiers.
 */
package com.dralalio.ai.video.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.BackendStandIn;

class GpuInstanceManagerTest {

    /**
     * Provider name given as the first argument to every instance call here; MainWindowExitTest
     * reuses it.
     */
    static final String PROVIDER = "com.dralalio.pay.server.PpioProductService";

    /**
     * Reads the status every 100 ms until it equals the wanted one and fails after 15 seconds;
     * since status.equals is used, a null status just keeps the loop polling.
     */
    static void awaitStatus(GpuInstanceManager manager, String instanceId, String status) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!status.equals(manager.getGpuInstance(PROVIDER, instanceId).getStatus())) {
            assertTrue(System.currentTimeMillis() < end, "status never became " + status);
            Thread.sleep(100);
        }
    }

    /**
     * The callback appends each reported status and may run on another thread, hence
     * CopyOnWriteArrayList. The loop waits until the until status appears and fails with
     * everything seen so far. The list is returned as it stands at that moment, so comparing it
     * with an exact list also proves no other status came first.
     */
    static List<String> monitor(GpuInstanceManager manager, String instanceId, String until) throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        manager.startMonitoring(PROVIDER, instanceId, statuses::add);
        long end = System.currentTimeMillis() + 15000;
        while (!statuses.contains(until)) {
            assertTrue(System.currentTimeMillis() < end, "monitor never reported " + until + ": " + statuses);
            Thread.sleep(100);
        }
        return statuses;
    }

    @Test
    void hostLifecycleThroughTheManager() throws Exception {
        // 32 hex characters, the same shape as the dash-free UUIDs used as pids in the other
        // tests.
        String pid = "0123456789abcdef0123456789abcdef";
        String instanceId = StandIns.rentHost(pid);
        GpuInstanceManager manager = new GpuInstanceManager();

        // The rented host must show up as exactly one billing, whose toString is the product name
        // followed by the instance id in brackets.
        List<GpuInstanceManager.Billing> billings = manager.getBillings(pid);
        assertEquals(1, billings.size());
        assertEquals(instanceId, billings.get(0).getInstanceId());
        assertEquals("RTX 4090 24GB x1 (" + instanceId + ")", billings.get(0).toString());

        // Monitoring a freshly rented host reports exactly creating then running; the returned SSH
        // component then gives the connect command and the root disk is 50.
        assertEquals(List.of("creating", "running"), monitor(manager, instanceId, "running"));
        GpuInstanceManager.GpuInstance instance = manager.getGpuInstance(PROVIDER, instanceId);
        assertEquals("ssh -p 2222 gpuhost@127.0.0.1", instance.getConnectComponentSSH().getSshCommand());
        assertEquals(50, instance.getRootfsSize());
        assertTrue(instance.getConnectComponentLog().getSystemLogAddress().endsWith(instanceId + "/system"));

        // A stop is accepted and monitoring then reports stopping and exited, in that order.
        assertTrue(manager.stopInstance(PROVIDER, instanceId));
        assertEquals(List.of("stopping", "exited"), monitor(manager, instanceId, "exited"));

        // Once markTaken is set, startInstance throws an IOException naming INSUFFICIENT_RESOURCE;
        // restoreInstance is the way back, with the status reading migrating at once and running
        // later.
        BackendStandIn.markTaken(instanceId);
        IOException taken = assertThrows(IOException.class, () -> manager.startInstance(PROVIDER, instanceId));
        assertTrue(taken.getMessage().contains("INSUFFICIENT_RESOURCE"));
        assertTrue(manager.restoreInstance(PROVIDER, instanceId));
        assertEquals("migrating", manager.getGpuInstance(PROVIDER, instanceId).getStatus());
        awaitStatus(manager, instanceId, "running");

        // One http port mapping plus 20 takes the root disk from 50 to 70, so the last argument is
        // added to the current size.
        assertTrue(manager.editInstance(PROVIDER, instanceId, List.of(Map.of("port", 7860, "type", "http")), 20));
        instance = manager.getGpuInstance(PROVIDER, instanceId);
        assertEquals(70, instance.getRootfsSize());
        assertEquals(7860, instance.getPortMappings().get(0).getPort());
        assertEquals("http", instance.getPortMappings().get(0).getType());

        // Deleting with the billing id from the first lookup leaves no billings for the pid;
        // shutdown comes last, after all monitoring has ended.
        assertTrue(manager.deleteInstance(PROVIDER, instanceId, pid, billings.get(0).getBillingId()));
        assertEquals(List.of(), manager.getBillings(pid));
        manager.shutdown();
    }

    @Test
    void monitorOfAnUnknownHostReportsTheErrorAndEnds() throws Exception {
        // Backend prepared with no host rented. After 3 seconds the callback holds only the one
        // error text carrying the id, and a direct lookup of the same id throws.
        StandIns.backend();
        GpuInstanceManager manager = new GpuInstanceManager();
        List<String> statuses = new CopyOnWriteArrayList<>();
        manager.startMonitoring(PROVIDER, "ins-none", statuses::add);
        TimeUnit.SECONDS.sleep(3);
        assertEquals(List.of("error:实例不存在: ins-none"), statuses);
        assertThrows(IOException.class, () -> manager.getGpuInstance(PROVIDER, "ins-none"));
        manager.shutdown();
    }

    @Test
    void transitionAndStableStates() {
        // migrating is a transition state and running is not; exited is stable, creating is not,
        // and null is simply not stable rather than throwing.
        assertTrue(GpuInstanceManager.isTransitionState("migrating"));
        assertFalse(GpuInstanceManager.isTransitionState("running"));
        assertTrue(GpuInstanceManager.isStableState("exited"));
        assertFalse(GpuInstanceManager.isStableState("creating"));
        assertFalse(GpuInstanceManager.isStableState(null));
    }
}
