// Stand-in server: the game server object, laid out like a real Paper/Spigot one so that a plug-in can
// find the listening channels by reflection: GameServer -> ConnectionListener -> List<ChannelFuture>.
package standin.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;

public final class GameServer {
  // Unrelated fields, there only so that finding the listener by type is tried as on a real server.
  private final String motd = "A StandIn server";
  private final int maxPlayers = 20;
  private final ConnectionListener connection = new ConnectionListener();

  ConnectionListener connection() { return connection; }

  /** Holds the game port's bind future; its stand-in game handler echoes every byte back. */
  public static final class ConnectionListener {
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final List<Channel> connections = Collections.synchronizedList(new ArrayList<>());
    private EventLoopGroup boss;
    private EventLoopGroup workers;

    void bind(int port) throws InterruptedException {
      boss = new NioEventLoopGroup(1);
      workers = new NioEventLoopGroup(2);
      channels.add(new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
              connections.add(ch);
              ch.closeFuture().addListener(f -> connections.remove(ch));
              ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) { ctx.writeAndFlush(msg); }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { ctx.close(); }
              });
            }
          }).bind(new InetSocketAddress(port)).sync());
    }

    int port() { return ((InetSocketAddress) channels.get(0).channel().localAddress()).getPort(); }

    void close() {
      synchronized (channels) { channels.forEach(f -> f.channel().close().syncUninterruptibly()); }
      for (EventLoopGroup g : new EventLoopGroup[] {boss, workers}) {
        if (g != null) g.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
      }
    }
  }
}
