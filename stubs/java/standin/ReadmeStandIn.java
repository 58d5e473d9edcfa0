/*
 * STAND-IN for GitHub and ModelScope as ProjectInfoFinder reads them (raw.githubusercontent.com,
 * github.com, modelscope.cn, www.modelscope.cn over HTTPS): serves the README.md of each repository
 * held in a folder (default stubs/repos/<org>/<repo>/README.md; tests put their own there).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class ReadmeStandIn {

    public static Path repositories = Path.of(System.getProperty("standin.repos", "stubs/repos"));

    /** raw.githubusercontent.com/{org}/{repo}/{ref}/README.md and modelscope.cn/api/v1/models/{org}/{repo}/repo */
    private static final Pattern RAW = Pattern.compile("/([^/]+)/([^/]+)/[^/]+/README\\.md");
    private static final Pattern MODEL_SCOPE = Pattern.compile("/api/v1/models/([^/]+)/([^/]+)/repo");

    public static void start() throws IOException {
        HttpsStandIn.register(ReadmeStandIn::handle, "github.com", "raw.githubusercontent.com", "modelscope.cn", "www.modelscope.cn");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher raw = RAW.matcher(path);
        Matcher modelScope = MODEL_SCOPE.matcher(path);
        // The ref and any query (ModelScope's Revision and FilePath) are ignored, so the folder's
        // README.md is always served; the real hosts return the file asked for at that revision.
        Path readme = raw.matches() ? repositories.resolve(raw.group(1)).resolve(raw.group(2)).resolve("README.md")
                : modelScope.matches() ? repositories.resolve(modelScope.group(1)).resolve(modelScope.group(2)).resolve("README.md") : null;
        if (readme == null || !Files.isRegularFile(readme)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(readme);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
