/*
 * Starts every stand-in of stubs/java in one process, for the README's start command
 * (stubs/start.sh): the backend on port 80, the HTTPS hosts on port 443 and the proxy pool on port 8000.
 */
package standin;

public class Main {

    public static void main(String[] args) throws Exception {
        BackendStandIn.start(80);
        ReadmeStandIn.start();
        BaiduStandIn.start();
        WeixinStandIn.start();
        ProxyPoolStandIn.start(8000);
        System.out.println("stand-ins listening: backend on port 80, HTTPS hosts on port 443, proxy pool on port 8000");
        Thread.currentThread().join();
    }
}
