/*
 * Serves the sign-up page on a port of its own. Each connection gets a fresh HttpHandler; when
 * WebContext has a TLS context, an OptionalSslHandler in front of it decrypts connections that
 * open with a TLS hello, so the one port answers http:// and https:// alike.
 */
package com.example.passmaker.web;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.OptionalSslHandler;
import io.netty.handler.ssl.SslContext;

/** The sign-up page's own port. */
public final class StandaloneServer {

    private final WebContext web;
    private EventLoopGroup group;
    private Channel channel;

    public StandaloneServer(WebContext web) {
        this.web = web;
    }

    public void start(String bind, int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        try {
            channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            SslContext tls = web.tls();
                            if (tls != null) ch.pipeline().addLast(new OptionalSslHandler(tls));
                            ch.pipeline().addLast(new HttpHandler(web));
                        }
                    })
                    .bind(bind, port).sync().channel();
        } catch (Exception e) {
            // A failed bind (Netty rethrows its BindException unchecked) must not leave the event
            // loop threads behind.
            group.shutdownGracefully();
            throw e;
        }
    }

    public void stop() {
        if (channel != null) channel.close();
        group.shutdownGracefully();
    }
}
