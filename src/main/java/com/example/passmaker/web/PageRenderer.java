/*
 * Turns a page template plus operator texts and settings into UTF-8 bytes by replacing literal
 * placeholders. render drives everything: texts go through escapeHtml, colors through color and
 * SAFE_COLOR, the font through SAFE_FONT, and the background image, favicon and approval fields
 * through their own helpers. The class is static-only and holds no mutable state; the two patterns
 * are compiled once. Replacements run one after another on the growing string, so a value that
 * contains a later placeholder, such as {{FONT}} inside a title, is itself replaced.
 */
package com.example.passmaker.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renders the signup page by filling a template. Every operator-provided text
 * is HTML-escaped before insertion; colors and the font pass an allow-list so
 * nothing can break out of a tag or style attribute.
 */
public final class PageRenderer {

    /**
     * matches() requires the whole value to fit, so values like rgb(18, 21, 28), 50% or #fff pass,
     * while a semicolon, brace or colon rejects the value; the length is 1 to 60 characters.
     */
    private static final Pattern SAFE_COLOR = Pattern.compile("[#a-zA-Z0-9(),.%\\s-]{1,60}");
    /**
     * Allows font lists such as 'Inter', sans-serif with quotes, commas and spaces, from 1 to 200
     * characters; anything else makes render use its default stack.
     */
    private static final Pattern SAFE_FONT = Pattern.compile("[A-Za-z0-9 ,'\"_-]{1,200}");

    private PageRenderer() {
    }

    /** HTML-escapes operator/user text for safe inclusion in the page body. */
    public static String escapeHtml(String raw) {
        // raw must not be null, since raw.length() would throw; the extra 8 characters leave room
        // for a few entity expansions.
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Each character is handled once, so the order of cases does not matter; for example
            // a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and braces pass through unchanged.
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fills every {@code {{KEY}}} placeholder of the template.
     *
     * @param template   the page template text
     * @param texts      the page texts
     * @param settings   the page settings (colors, font, images, custom CSS)
     * @param fields     the approval fields to render as inputs
     * @param noCode     true for the variant without a code step
     */
    public static byte[] render(String template, Map<String, String> texts,
            Map<String, String> settings, List<ApprovalField> fields, boolean noCode) {
        // Texts missing from the map become empty strings, except pending-title, which defaults to
        // Application received. Map keys do not always match placeholder names; for example
        // show-password fills {{SHOW_TEXT}}. {{NO_CODE}} becomes 1 or 0, and the approval markup
        // is inserted without further escaping because approvalHtml escapes its own parts.
        String page = template
                .replace("{{TITLE}}", escapeHtml(texts.getOrDefault("title", "")))
                .replace("{{HEADING}}", escapeHtml(texts.getOrDefault("heading", "")))
                .replace("{{SUBHEADING}}", escapeHtml(texts.getOrDefault("subheading", "")))
                .replace("{{CODE_PLACEHOLDER}}", escapeHtml(texts.getOrDefault("code-placeholder", "")))
                .replace("{{CODE_BUTTON}}", escapeHtml(texts.getOrDefault("code-button", "")))
                .replace("{{POPUP_TITLE}}", escapeHtml(texts.getOrDefault("popup-title", "")))
                .replace("{{POPUP_SUBTITLE}}", escapeHtml(texts.getOrDefault("popup-subtitle", "")))
                .replace("{{USERNAME_LABEL}}", escapeHtml(texts.getOrDefault("username-label", "")))
                .replace("{{USERNAME_PLACEHOLDER}}", escapeHtml(texts.getOrDefault("username-placeholder", "")))
                .replace("{{PASSWORD_LABEL}}", escapeHtml(texts.getOrDefault("password-label", "")))
                .replace("{{CONFIRM_LABEL}}", escapeHtml(texts.getOrDefault("confirm-label", "")))
                .replace("{{CREATE_BUTTON}}", escapeHtml(texts.getOrDefault("create-button", "")))
                .replace("{{CANCEL_BUTTON}}", escapeHtml(texts.getOrDefault("cancel-button", "")))
                .replace("{{SUCCESS_TITLE}}", escapeHtml(texts.getOrDefault("success-title", "")))
                .replace("{{NO_CODE}}", noCode ? "1" : "0")
                .replace("{{PENDING_TITLE}}", escapeHtml(texts.getOrDefault("pending-title", "Application received")))
                .replace("{{APPROVAL_FIELDS}}", approvalHtml(fields))
                .replace("{{SUCCESS_TEXT}}", escapeHtml(texts.getOrDefault("success-text", "")))
                .replace("{{MISMATCH_TEXT}}", escapeHtml(texts.getOrDefault("mismatch-text", "")))
                .replace("{{WORKING_TEXT}}", escapeHtml(texts.getOrDefault("working-text", "")))
                .replace("{{NETWORK_ERROR_TEXT}}", escapeHtml(texts.getOrDefault("network-error-text", "")))
                .replace("{{SHOW_TEXT}}", escapeHtml(texts.getOrDefault("show-password", "")))
                .replace("{{HIDE_TEXT}}", escapeHtml(texts.getOrDefault("hide-password", "")))
                .replace("{{FOOTER}}", escapeHtml(texts.getOrDefault("footer", "")))
                .replace("{{COLOR_BG}}", color(settings.get("background-color"), "#12151c"))
                .replace("{{COLOR_CARD}}", color(settings.get("card-color"), "#1c212b"))
                .replace("{{COLOR_ACCENT}}", color(settings.get("accent-color"), "#4f9cf9"))
                .replace("{{COLOR_TEXT}}", color(settings.get("text-color"), "#e8ecf3"))
                .replace("{{COLOR_MUTED}}", color(settings.get("muted-color"), "#8b95a7"));
        // The empty default cannot match, because SAFE_FONT needs at least one character, so a
        // missing font falls back to system-ui, sans-serif.
        String font = settings.getOrDefault("font-family", "");
        page = page.replace("{{FONT}}",
                SAFE_FONT.matcher(font).matches() ? font : "system-ui, sans-serif");
        page = page.replace("{{BG_IMAGE}}", backgroundImage(settings.getOrDefault("background-image", "")));
        page = page.replace("{{FAVICON}}", favicon(settings.getOrDefault("favicon-emoji", "")));
        // Every case-insensitive occurrence of </style is removed, again until none is left, since
        // a removal can join the text around it into a new one; for example a</STYLE>b becomes
        // a>b, and a</sty</stylele>b too. Nothing else in the custom CSS is changed.
        String css = settings.getOrDefault("custom-css", "");
        while (css.matches("(?is).*</style.*")) {
            css = css.replaceAll("(?i)</style", "");
        }
        page = page.replace("{{CUSTOM_CSS}}", css);
        return page.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds one label and one input per field, in list order; a null or empty list gives an empty
     * string, so {{APPROVAL_FIELDS}} simply disappears.
     */
    private static String approvalHtml(List<ApprovalField> fields) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (ApprovalField field : fields) {
            // The id is escaped once and reused: pmf_ plus the id for the label's for attribute
            // and the input's id, and the bare id for data-id.
            String id = escapeHtml(field.id);
            out.append("<label for=\"pmf_").append(id).append("\">")
               .append(escapeHtml(field.label)).append("</label>")
               .append("<input class=\"pmf\" id=\"pmf_").append(id)
               .append("\" data-id=\"").append(id).append("\"")
               .append(" type=\"").append(field.type.equals("email") ? "email" : "text").append("\"")
               .append(" maxlength=\"").append(field.maxLength).append("\"")
               .append(field.required ? " required" : "")
               .append(" autocomplete=\"off\">");
        }
        return out.toString();
    }

    private static String color(String value, String fallback) {
        // A null or non-matching value gives the fallback; for example, a background-color of
        // red;x fails because of the semicolon and becomes #12151c.
        return value != null && SAFE_COLOR.matcher(value).matches() ? value : fallback;
    }

    /** Background image: a plain URL (rendered url("...")) or none.
     *  Quotes, angle brackets, backslashes and line breaks are rejected so
     *  it cannot break out of the CSS string. */
    private static String backgroundImage(String url) {
        // Both null and blank values become none; for example, " img/bg.png " is trimmed and
        // rendered as url("img/bg.png").
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.isEmpty() || trimmed.matches(".*[\"\\\\<>\\r\\n].*")) {
            return "none";
        }
        return "url(\"" + trimmed + "\")";
    }

    /** Favicon: a data: SVG holding the emoji, falling back to a key emoji. */
    private static String favicon(String emoji) {
        String safe = emoji == null ? "" : emoji.trim();
        // length() counts UTF-16 units, so an emoji built from several code points can exceed 8
        // and fall back even though it looks like one symbol.
        if (safe.isEmpty() || safe.length() > 8) {
            safe = "\uD83D\uDD11";
        }
        // The emoji is HTML-escaped because it sits inside the SVG text element.
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
                + "<text y='.9em' font-size='90'>" + escapeHtml(safe) + "</text></svg>";
        // URLEncoder uses form encoding, which turns spaces into +; these become %20 for the data
        // URL. A literal + in the SVG was already encoded as %2B, so it is not affected.
        return "data:image/svg+xml,"
                + URLEncoder.encode(svg, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
