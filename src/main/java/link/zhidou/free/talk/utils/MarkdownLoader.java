/*
 * Renders markdown to HTML with commonmark's default parser and renderer, and loads the result
 * into a WebView.
 */
package link.zhidou.free.talk.utils;

import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Shows markdown in a WebView, rendered to HTML by commonmark.
 */
public class MarkdownLoader {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public void loadMarkdown(WebView webView, String markdown) {
        // There is no base URL, and the HTML is declared as utf-8 text/html.
        webView.loadDataWithBaseURL(null, renderer.render(parser.parse(markdown)), "text/html", "utf-8", null);
    }
}
