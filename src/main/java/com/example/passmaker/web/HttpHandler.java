/*
 * Serves one HTTP request per connection. It buffers bytes until the head and the declared body
 * have arrived, routes the sign-up page and the two JSON API calls, then writes one response with
 * Connection: close and closes the channel. API calls are rate-limited per address and handed to
 * an executor, where the sign-up service runs and the reply is written. Every handler error path
 * sets handled first, so later bytes on the channel are discarded.
 */
package com.example.passmaker.web;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

/**
 * HTTP/1.1 request parser and responder.
 *
 * decode() is called as bytes arrive, returns silently while the request is
 * still partial (so the pipeline keeps accumulating bytes), and answers the
 * moment a complete request is buffered.
 */
final class HttpHandler extends ByteToMessageDecoder {

  /** Largest request line + headers we accept. */
  private static final int MAX_HEAD_BYTES = 8192;
  /** Largest declared body we accept. */
  private static final int MAX_BODY_BYTES = 4096;

  /**
   * Supplies the page, messages, logger, rate limiter, executor and sign-up service.
   */
  private final WebContext web;

  /**
   * Per-connection state: once set, decode discards every further byte.
   */
  private boolean handled;

  HttpHandler(WebContext web) {
    this.web = web;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
    if (handled) { in.skipBytes(in.readableBytes()); return; } // ignore pipelined leftovers

    int start = in.readerIndex();
    int total = in.writerIndex();

    // 1. Head complete yet? (need the blank line ending the headers)
    int headEnd = -1;
    // For "GET / HTTP/1.1\r\n\r\n" the terminator starts right after the request line, at offset
    // 14, so the body would start at 18.
    for (int i = start; i <= total - 4; i++) {
      if (in.getByte(i) == '\r' && in.getByte(i + 1) == '\n'
          && in.getByte(i + 2) == '\r' && in.getByte(i + 3) == '\n') { headEnd = i; break; }
    }
    if (headEnd < 0) {
      // Still waiting for the rest of the head (leave the bytes buffered here).
      if (in.readableBytes() > MAX_HEAD_BYTES) { handled = true; text(ctx, 431, "Request Header Fields Too Large", "Request too large.", false); }
      return;
    }

    // 2. Parse request line + headers from the head only (ASCII).
    String head = in.toString(start, headEnd - start, StandardCharsets.ISO_8859_1);
    // A head like "GET /x?y=1 HTTP/1.1" gives method GET and path /x; the query string is dropped.
    String[] lines = head.split("\r\n");
    String[] requestLine = lines[0].split(" ");
    if (requestLine.length < 2) { handled = true; text(ctx, 400, "Bad Request", "Bad request.", false); return; }
    String method = requestLine[0].toUpperCase(Locale.ROOT);
    String target = requestLine[1];
    int q = target.indexOf('?');
    String path = q >= 0 ? target.substring(0, q) : target;

    // Header names are matched case-insensitively. A non-numeric length or any Transfer-Encoding
    // header sets -1, which the check below answers with 400.
    int contentLength = 0;
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      if (colon <= 0) continue;
      String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
      String value = lines[i].substring(colon + 1).trim();
      if (name.equals("content-length")) {
        try { contentLength = Integer.parseInt(value); } catch (NumberFormatException e) { contentLength = -1; }
      } else if (name.equals("transfer-encoding")) {
        contentLength = -1; // chunked bodies unsupported - refuse cleanly below
      }
    }
    if (contentLength < 0) { handled = true; text(ctx, 400, "Bad Request", "Bad request.", false); return; }
    if (contentLength > MAX_BODY_BYTES) { handled = true; text(ctx, 413, "Payload Too Large", "Request too large.", false); return; }

    // 3. Is the whole body here yet?
    int bodyStart = headEnd + 4;
    // With Content-Length 10 and only 5 body bytes buffered, decode returns and runs again when
    // more bytes arrive.
    if (total - bodyStart < contentLength) return; // keep accumulating
    String body = in.toString(bodyStart, contentLength, StandardCharsets.UTF_8);
    // Consumes exactly the head, the terminator and the declared body; anything after them is
    // ignored.
    in.skipBytes((bodyStart + contentLength) - start);
    handled = true; // one request per connection - late pipelined bytes are skipped

    if (web.debug()) web.log.info("[web] " + method + " " + path + " from " + ip(ctx));
    route(ctx, method, path, body);
  }

  private void route(ChannelHandlerContext ctx, String method, String path, String body) {
    boolean get = method.equals("GET"), head = method.equals("HEAD"), post = method.equals("POST");

    // HEAD sends the same headers as GET, with Content-Length set to the page size but no body.
    if ((get || head) && (path.equals("/") || path.equals("/index.html"))) {
      send(ctx, 200, "OK", "text/html; charset=utf-8", web.page(), head);
      return;
    }
    if ((get || head) && path.equals("/favicon.ico")) { send(ctx, 204, "No Content", "text/plain", new byte[0], true); return; }
    if (post && (path.equals("/api/check") || path.equals("/api/create"))) {
      api(ctx, path.equals("/api/create"), parseForm(body));
      return;
    }
    // Known paths reached with the wrong method get 405; every other path gets 404.
    if (path.startsWith("/api/") || path.equals("/") || path.equals("/index.html")) {
      text(ctx, 405, "Method Not Allowed", "Method not allowed.", false);
    } else {
      text(ctx, 404, "Not Found", "Not found.", false);
    }
  }

  /**
   * /api/check and /api/create. An invalid code counts as a failure against the
   * caller's address; a successful create clears that count.
   */
  private void api(ChannelHandlerContext ctx, final boolean create, Map<String, String> form) {
    final String ip = ip(ctx);
    // A blocked address is refused before its form is looked at.
    if (web.limiter.isBlocked(ip)) {
      json(ctx, 429, "Too Many Requests", false, web.rateLimitedMessage());
      return;
    }

    final String code = form.getOrDefault("code", "");
    final String username = form.getOrDefault("username", "");
    final String password = form.getOrDefault("password", "");
    final Map<String, String> extras = new HashMap<>();
    for (Map.Entry<String, String> entry : form.entrySet()) {
      // Keys starting "f_" are kept with the prefix stripped, so "f_discord" becomes "discord".
      // Keys over 40 characters are skipped, values are cut to 400 characters, and at most 12
      // fields are kept; which 12 depends on HashMap iteration order.
      if (!entry.getKey().startsWith("f_") || entry.getKey().length() > 40 || extras.size() >= 12) continue;
      String value = entry.getValue();
      if (value.length() > 400) value = value.substring(0, 400);
      extras.put(entry.getKey().substring(2), value);
    }

    try {
      // The service call, which may block while it waits on another thread, runs on the executor,
      // so the channel thread returns at once.
      web.executor.execute(() -> {
        SignupService.Result result;
        try {
          result = create ? web.service.create(code, username, password, extras)
              : web.service.check(code);
        } catch (Throwable t) {
          web.log.log(Level.WARNING, "Sign-up request failed", t);
          result = SignupService.Result.error(web.busyMessage());
        }
        // Only BAD_CODE counts as a failed guess; a successful check leaves the count as it is.
        if (result.kind == SignupService.Kind.BAD_CODE) {
          web.limiter.fail(ip);
        } else if (create && result.kind == SignupService.Kind.OK) {
          // A sign-up that worked clears this address's guess count.
          web.limiter.clear(ip);
        }

        // A queued application answers {"ok":true,"pending":true,"message":...} so the page can
        // tell it apart from a plain success.
        if (result.kind == SignupService.Kind.PENDING) {
          String message = result.message == null ? "" : result.message;
          send(ctx, 200, "OK", "application/json; charset=utf-8",
              ("{\"ok\":true,\"pending\":true,\"message\":\"" + jsonEscape(message) + "\"}")
                  .getBytes(StandardCharsets.UTF_8), false);
        } else {
          boolean ok = result.kind == SignupService.Kind.OK;
          // Failures are still sent with status 200, as {"ok":false,"error":...}.
          json(ctx, 200, "OK", ok, ok ? null : result.message);
        }
      });
    } catch (RejectedExecutionException e) {
      // The worker pool refused the task - answer instead of hanging up.
      json(ctx, 503, "Service Unavailable", false, web.busyMessage());
    }
  }

  /** Decoded application/x-www-form-urlencoded parameters. */
  private static Map<String, String> parseForm(String body) {
    // "a=1&b&c=x%20y" gives a="1", b="" and c="x y". A repeated name keeps its last value, and a
    // pair with a malformed escape such as "%zz" is dropped.
    Map<String, String> out = new HashMap<>();
    if (body == null || body.isEmpty()) return out;
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      String rawName = eq >= 0 ? pair.substring(0, eq) : pair;
      String rawValue = eq >= 0 ? pair.substring(eq + 1) : "";
      try {
        out.put(URLDecoder.decode(rawName, StandardCharsets.UTF_8),
            URLDecoder.decode(rawValue, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException ignored) {
        // A malformed escape does not void the other parameters.
      }
    }
    return out;
  }

  private static String ip(ChannelHandlerContext ctx) {
    SocketAddress remote = ctx.channel().remoteAddress();
    if (remote instanceof InetSocketAddress) {
      InetSocketAddress inet = (InetSocketAddress) remote;
      // An unresolved address has no InetAddress, so its host string is used instead.
      return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
    }
    return String.valueOf(remote);
  }

  static String jsonEscape(String s) {
    StringBuilder o = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': o.append("\\\""); break;
        case '\\': o.append("\\\\"); break;
        case '\n': o.append("\\n"); break;
        case '\r': o.append("\\r"); break;
        case '\t': o.append("\\t"); break;
        default:
          // Control characters plus <, > and & are written as \\u escapes so the JSON is safe inside HTML
          if (c < 0x20 || c == '<' || c == '>' || c == '&') o.append(String.format("\\u%04x", (int) c));
          else o.append(c);
      }
    }
    return o.toString();
  }

  private void json(ChannelHandlerContext ctx, int status, String reason, boolean ok, String error) {
    // A failure with no message falls back to the configured bad-request message.
    String body = ok ? "{\"ok\":true}"
        : "{\"ok\":false,\"error\":\"" + jsonEscape(error == null ? web.badRequestMessage() : error) + "\"}";
    send(ctx, status, reason, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), false);
  }

  private void text(ChannelHandlerContext ctx, int status, String reason, String body, boolean omitBody) {
    send(ctx, status, reason, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), omitBody);
  }

  private void send(ChannelHandlerContext ctx, int status, String reason, String contentType, byte[] body, boolean omitBody) {
    // Content-Length is always the full body length, even when omitBody leaves the body out for
    // HEAD.
    byte[] head = ("HTTP/1.1 " + status + " " + reason + "\r\n"
        + "Content-Type: " + contentType + "\r\n"
        + "Content-Length: " + body.length + "\r\n"
        + "Cache-Control: no-store\r\n"
        + "X-Content-Type-Options: nosniff\r\n"
        + "X-Frame-Options: DENY\r\n"
        + "Referrer-Policy: no-referrer\r\n"
        + "Connection: close\r\n"
        + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    ByteBuf out = Unpooled.buffer(head.length + (omitBody ? 0 : body.length));
    out.writeBytes(head);
    if (!omitBody) out.writeBytes(body);
    // The channel is closed once the response is flushed, which matches the Connection: close
    // header.
    ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    // Only logged in debug mode.
    if (web.debug()) web.log.log(Level.INFO, "[web] connection closed: " + cause);
    // Any pipeline error closes the connection without sending a response.
    ctx.close();
  }
}
