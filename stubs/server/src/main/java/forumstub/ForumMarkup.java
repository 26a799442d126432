package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The forum's message markup, as the app writes it and reads it back: block tags [attachimg]aid[/attachimg],
 * [quote], [video], [youku], [sharkcode]name;icon;code[/sharkcode] (a [url] tag in it reads as its URL),
 * [bug]id;module;frequency;time;contact[/bug], and inside text lines [url], [b], [i], [u], [color=#RRGGBB].
 * Messages become the paragraphs ({type, align, value:[{value, message, text, attrs}]}) the app renders.
 */
final class ForumMarkup {
    private static final Pattern BLOCK =
            Pattern.compile("\\[(attachimg|quote|video|youku|sharkcode|bug)](.*?)\\[/\\1]", Pattern.DOTALL);
    private static final Pattern INLINE = Pattern.compile("\\[(url|b|i|u)](.*?)\\[/\\1]|\\[color=(#\\w{6})](.*?)\\[/color]");

    /** An attachment as an img paragraph needs it: URL and size. */
    interface Image {
        String url();

        int width();

        int height();
    }

    private ForumMarkup() {
    }

    /** The message's paragraphs; images are looked up by attachment id (null: left out). */
    static JsonArray paragraphs(String message, IntFunction<Image> images) {
        JsonArray out = new JsonArray();
        Matcher m = BLOCK.matcher(message);
        int at = 0;
        while (m.find()) {
            text(message.substring(at, m.start()), out);
            at = m.end();
            String body = m.group(2).trim();
            if (m.group(1).equals("sharkcode")) body = body.replaceAll("\\[url](.*?)\\[/url]", "$1");
            String[] f = body.split(";", -1);
            JsonObject attrs = new JsonObject();
            switch (m.group(1)) {
                case "attachimg":
                    Image image = body.matches("\\d+") ? images.apply(Integer.parseInt(body)) : null;
                    if (image == null) continue;
                    attrs.addProperty("src", image.url());
                    attrs.addProperty("width", image.width());
                    attrs.addProperty("height", image.height());
                    out.add(paragraph("img", "center", content(null, attrs)));
                    break;
                case "quote":
                    out.add(paragraph("quote", "left", content(body, null)));
                    break;
                case "video":
                case "youku":
                    attrs.addProperty("src", body);
                    out.add(paragraph(m.group(1).equals("video") ? "video" : "youku-video", "center", content(null, attrs)));
                    break;
                case "sharkcode":
                    attrs.addProperty("game", f[0]);
                    attrs.addProperty("icon", f.length > 1 ? f[1] : "");
                    attrs.addProperty("sharkcode", f.length > 2 ? f[2] : "");
                    out.add(paragraph("sharkcode", "left", content(null, attrs)));
                    break;
                default:
                    String[] names = {"id", "model", "frequency", "event", "contact"};
                    for (int i = 0; i < names.length; i++) attrs.addProperty(names[i], i < f.length ? f[i] : "");
                    attrs.addProperty("status", "待处理");
                    out.add(paragraph("bug", "left", content(null, attrs)));
            }
        }
        text(message.substring(at), out);
        return out;
    }

    /** Each non-empty line a text paragraph, split into styled segments. */
    private static void text(String text, JsonArray out) {
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            JsonArray value = new JsonArray();
            Matcher m = INLINE.matcher(line);
            int at = 0;
            while (m.find()) {
                if (m.start() > at) value.add(segment(line.substring(at, m.start()), null));
                JsonObject attrs = new JsonObject();
                if (m.group(3) != null) {
                    attrs.addProperty("color", m.group(3));
                    value.add(segment(m.group(4), attrs));
                } else {
                    String tag = m.group(1);
                    if (tag.equals("url")) attrs.addProperty("href", m.group(2));
                    else attrs.addProperty(tag.equals("b") ? "strong" : tag, true);
                    value.add(segment(m.group(2), attrs));
                }
                at = m.end();
            }
            if (at < line.length()) value.add(segment(line.substring(at), null));
            JsonObject p = new JsonObject();
            p.addProperty("type", "text");
            p.addProperty("align", "left");
            p.add("value", value);
            out.add(p);
        }
    }

    private static JsonObject segment(String text, JsonObject attrs) {
        JsonObject c = content(text, attrs);
        c.addProperty("value", text);
        return c;
    }

    private static JsonObject content(String text, JsonObject attrs) {
        JsonObject c = new JsonObject();
        c.add("value", null);
        c.add("message", null);
        c.addProperty("text", text);
        c.add("attrs", attrs);
        return c;
    }

    private static JsonObject paragraph(String type, String align, JsonObject content) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("align", align);
        JsonArray value = new JsonArray();
        value.add(content);
        p.add("value", value);
        return p;
    }

    /** The readable text of the paragraphs: text and quotes, a line each. */
    static String plainText(JsonArray paragraphs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            JsonObject p = paragraphs.get(i).getAsJsonObject();
            String type = p.get("type").getAsString();
            if (!type.equals("text") && !type.equals("quote")) continue;
            if (sb.length() > 0) sb.append('\n');
            for (int j = 0; j < p.getAsJsonArray("value").size(); j++) {
                sb.append(p.getAsJsonArray("value").get(j).getAsJsonObject().get("text").getAsString());
            }
        }
        return sb.toString();
    }

    /** The image URLs of the paragraphs, in order. */
    static JsonArray imageUrls(JsonArray paragraphs) {
        JsonArray urls = new JsonArray();
        for (int i = 0; i < paragraphs.size(); i++) {
            JsonObject p = paragraphs.get(i).getAsJsonObject();
            if (p.get("type").getAsString().equals("img")) {
                urls.add(p.getAsJsonArray("value").get(0).getAsJsonObject().getAsJsonObject("attrs").get("src"));
            }
        }
        return urls;
    }

    /** The paragraphs as HTML, for the thread body's message. */
    static String html(JsonArray paragraphs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            JsonObject p = paragraphs.get(i).getAsJsonObject();
            JsonObject first = p.getAsJsonArray("value").get(0).getAsJsonObject();
            JsonObject attrs = first.get("attrs").isJsonNull() ? null : first.getAsJsonObject("attrs");
            switch (p.get("type").getAsString()) {
                case "img":
                    sb.append("<p><img src=\"").append(escape(attrs.get("src").getAsString())).append("\"/></p>");
                    break;
                case "video":
                case "youku-video":
                    sb.append("<p><video src=\"").append(escape(attrs.get("src").getAsString())).append("\" controls></video></p>");
                    break;
                case "text":
                    JsonArray one = new JsonArray();
                    one.add(p);
                    sb.append("<p>").append(escape(plainText(one))).append("</p>");
                    break;
                case "quote":
                    sb.append("<blockquote>").append(escape(first.get("text").getAsString())).append("</blockquote>");
                    break;
                default:
                    StringBuilder fields = new StringBuilder();
                    attrs.entrySet().forEach(e -> fields.append(e.getValue().getAsString()).append(' '));
                    sb.append("<p>").append(escape(fields.toString().trim())).append("</p>");
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
