/*
 * Stand-in for the maker's simple TCP server: binds the DAS port, cuts frames with the subclass's
 * decoder and gives each frame to the resolver. Connection messages bind or unbind the channel and
 * go up; device messages go to the processor and go up when it answers true.
 */
package com.valdanix.das.simple.tcp;

import com.valdanix.das.DasConfig;
import com.valdanix.das.NettyUtil;
import com.valdanix.das.bean.ChannelCache;
import com.valdanix.das.bean.MsgPublisher;
import com.valdanix.das.core.InboundMsgProcessor;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.simple.ISimpleMsgResolver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbsSimpleTcpServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbsSimpleTcpServer.class);

    @Autowired
    private DasConfig dasConfig;
    @Autowired
    private ISimpleMsgResolver resolver;
    @Autowired
    private InboundMsgProcessor processor;
    @Autowired
    private ChannelCache channelCache;
    @Autowired
    private MsgPublisher publisher;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    protected abstract ByteToMessageDecoder getFrameDecoder();

    public void start() {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(getFrameDecoder(), new FrameHandler());
                    }
                }).bind(dasConfig.getPort()).syncUninterruptibly();
        LOGGER.info("DAS listening on port {}", dasConfig.getPort());
    }

    @PreDestroy
    private void stop() {
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    private class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            List<IMsg> msgs = resolver.bufToMsg(ctx, frame.nioBuffer());
            if (msgs == null) {
                return;
            }
            for (IMsg msg : msgs) {
                if (msg instanceof DeviceConnectionMsg) {
                    bind(ctx.channel(), msg.getSourceDeviceId(), ((DeviceConnectionMsg) msg).isConnected());
                    publisher.publish(msg);
                } else if (processor.processInboundMsg(msg)) {
                    publisher.publish(msg);
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String deviceCode = NettyUtil.getClientId(ctx.channel());
            if (deviceCode != null) {
                bind(ctx.channel(), deviceCode, false);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.error("channel " + ctx.channel() + " failed", cause);
        }

        private void bind(Channel channel, String deviceCode, boolean connected) {
            if (connected) {
                channelCache.put(deviceCode, channel);
                NettyUtil.setClientId(channel, deviceCode);
            } else {
                channelCache.remove(deviceCode, channel);
                NettyUtil.setClientId(channel, null);
            }
        }
    }
}
