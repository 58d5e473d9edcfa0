/*
 * Maps a GitHub or ModelScope project address to that host's raw README location and downloads it
 * in one blocking request. It returns null for unrecognised addresses, non-200 replies or any
 * exception.
 */
package com.dralalio.ai.video.agent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取开源项目（GitHub / ModelScope）的 README 内容
 */
public class ProjectInfoFinder {

    /**
     * matches() must cover the whole trimmed string, so only https addresses of the form
     * owner/repo qualify, with an optional .git and trailing slash; deeper paths such as
     * /tree/branch give null.
     */
    private static final Pattern GITHUB_PATTERN = Pattern.compile("https://github\\.com/([^/]+)/([^/?#]+?)(?:\\.git)?/?");
    private static final Pattern MODEL_SCOPE_PATTERN = Pattern.compile("https://(?:www\\.)?modelscope\\.cn/(?:models/)?([^/]+)/([^/?#]+)/?");

    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * @param url 项目地址，如 https://github.com/org/repo 或 https://www.modelscope.cn/models/org/repo
     * @return README 内容；获取失败时返回 null
     */
    public static String fetchReadme(String url) {
        String readmeUrl;
        Matcher github = GITHUB_PATTERN.matcher(url.trim());
        Matcher modelScope = MODEL_SCOPE_PATTERN.matcher(url.trim());
        if (github.matches()) {
            // HEAD resolves to the default branch, so the branch name need not be known.
            readmeUrl = "https://raw.githubusercontent.com/" + github.group(1) + "/" + github.group(2) + "/HEAD/README.md";
        } else if (modelScope.matches()) {
            readmeUrl = "https://modelscope.cn/api/v1/models/" + modelScope.group(1) + "/" + modelScope.group(2)
                    + "/repo?Revision=master&FilePath=README.md";
        } else {
            return null;
        }
        try {
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(readmeUrl))
                    .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any non-200 status, including 404 for a repository without README.md, returns null
            // without logging.
            return response.statusCode() == 200 ? response.body() : null;
        } catch (Exception e) {
            System.err.println("获取README失败: " + url + " - " + e.getMessage());
            return null;
        }
    }
}
