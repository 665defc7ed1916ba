/*
 * Shares the Minecraft server's own port with the sign-up page. The game's listening channels are
 * found where a Paper or Spigot server keeps them: Server#getServer() gives the game server
 * object, one of its fields is the connection listener, and that holds a List<ChannelFuture>.
 * Fields are matched by type, not by name, so mapped and obfuscated builds both work. A handler
 * at the front of each listening channel puts a sniffer at the front of every accepted
 * connection. The sniffer reads the first bytes: an HTTP request, or a TLS hello while a TLS
 * context is set, turns the connection over to HttpHandler; anything else is left to the game.
 */
package com.example.passmaker.web;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;

/** Serves the sign-up page on the Minecraft port, next to the game. */
public final class NettyHook {

    private static final String NAME = "passmaker_hook";
    private static final String[] METHODS = {"GET ", "HEAD ", "POST ", "PUT ", "DELETE ", "OPTIONS ", "PATCH "};

    private final WebContext web;
    private final Logger log;
    /** The listening channels that carry this hook's handler. */
    private final List<Channel> hooked = new ArrayList<>();

    public NettyHook(WebContext web, Logger log) {
        this.web = web;
        this.log = log;
    }

    /** Attaches to every listening channel of the game; returns how many carry the hook now. */
    public synchronized int install(Server server) throws ReflectiveOperationException {
        Object game = server.getClass().getMethod("getServer").invoke(server);
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            for (Field holder : c.getDeclaredFields()) {
                Field list = channelList(holder.getType());
                if (list == null) continue;
                holder.setAccessible(true);
                Object listener = holder.get(game);
                if (listener == null) continue;
                list.setAccessible(true);
                List<?> futures = (List<?>) list.get(listener);
                synchronized (futures) {
                    for (Object f : futures) attach(((ChannelFuture) f).channel());
                }
            }
        }
        if (web.debug()) log.info("[web] hooked " + hooked.size() + " Minecraft listener(s).");
        return hooked.size();
    }

    /** The field of this type declared as a List of ChannelFuture, or null. */
    private static Field channelList(Class<?> type) {
        if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")) return null;
        for (Field f : type.getDeclaredFields()) {
            Type t = f.getGenericType();
            if (f.getType() == List.class && t instanceof ParameterizedType
                    && ((ParameterizedType) t).getActualTypeArguments()[0] == ChannelFuture.class) {
                return f;
            }
        }
        return null;
    }

    private void attach(Channel listening) {
        if (listening.pipeline().get(NAME) != null) return;
        listening.pipeline().addFirst(NAME, new Acceptor());
        hooked.add(listening);
    }

    public synchronized boolean isInstalled() {
        return !hooked.isEmpty();
    }

    /** Takes the hook's handler out of every listening channel. */
    public synchronized void uninstall() {
        for (Channel ch : hooked) {
            if (ch.pipeline().get(NAME) != null) ch.pipeline().remove(NAME);
        }
        hooked.clear();
    }

    /** Sits on a listening channel and puts a Sniffer in front of each accepted connection. */
    private final class Acceptor extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof Channel) ((Channel) msg).pipeline().addFirst(new Sniffer());
            ctx.fireChannelRead(msg);
        }
    }

    /** Decides from a connection's first bytes whether it is a web visitor or a game client. */
    private final class Sniffer extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            SslContext tls = web.tls();
            if (tls != null && in.getUnsignedByte(in.readerIndex()) == 0x16) {
                if (in.readableBytes() < 5) return;
                if (SslHandler.isEncrypted(in)) {
                    serve(ctx, tls.newHandler(ctx.alloc()));
                    return;
                }
            }
            String start = in.toString(in.readerIndex(), Math.min(in.readableBytes(), 8), StandardCharsets.ISO_8859_1);
            for (String method : METHODS) {
                if (start.startsWith(method)) {
                    serve(ctx, null);
                    return;
                }
                // Too few bytes yet to tell; wait for more.
                if (method.startsWith(start)) return;
            }
            ctx.pipeline().remove(this);
        }

        /** Replaces the game's handlers with the web ones; the buffered bytes then reach them. */
        private void serve(ChannelHandlerContext ctx, ChannelHandler ssl) {
            ChannelPipeline p = ctx.pipeline();
            for (Map.Entry<String, ChannelHandler> e : p.toMap().entrySet()) {
                if (e.getValue() != this) p.remove(e.getKey());
            }
            if (ssl != null) p.addLast(ssl);
            p.addLast(new HttpHandler(web));
            p.remove(this);
        }
    }
}
