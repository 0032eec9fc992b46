/*
 * Sends protobuf GT messages to one chat server over a single Netty connection kept in static
 * fields. sendMSG checks whether the last channel is still open and, if not, calls init, which
 * shuts down the old worker group, builds a new length-prefixed protobuf pipeline ending in
 * ClientPBHandler, and waits for the connect to finish. Failures are logged or caught and the
 * worker group shut down, and sendMSG writes only when a connection is present after that check.
 */
package wcs.gamestore.utlis.netty;

import com.xu.tt.dto.GTP;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import wcs.gamestore.utlis.Logs;

public class ClientPB {
    private static String ip = "203.0.113.10";//服务器地址
    private static Integer port = 9000;
    private static io.netty.bootstrap.Bootstrap bootstrap ;
    private static EventLoopGroup worker;
    private static io.netty.channel.ChannelFuture connect;
    private static GenericFutureListener<Future<Void>> cf;
    //初始化
    private static void init(){
        try{
            long start = System.currentTimeMillis();
            /**
             * 创建bootstrap对象，配置参数
             */
            bootstrap = new io.netty.bootstrap.Bootstrap();
//        设置线程池，先释放上一次连接的线程池
            close();
            worker = new NioEventLoopGroup();
            bootstrap.group(worker);
//设置socket工厂
            bootstrap.channel(NioSocketChannel.class);
//设置管道
            bootstrap.handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) throws Exception {
                    // Inbound bytes are split by their varint length prefix and then decoded as
                    // GT. Outbound handlers run from the end of the pipeline backwards, so a GT is
                    // encoded first and then given its length prefix.
                    ch.pipeline().addLast(new ProtobufVarint32FrameDecoder());
                    ch.pipeline().addLast(new ProtobufDecoder(GTP.GT.getDefaultInstance()));
                    ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender());
                    ch.pipeline().addLast(new ProtobufEncoder());
                    ch.pipeline().addLast(new ClientPBHandler());
                }
            });
//发起异步连接操作
            String chat = System.getProperty("gamestore.chat", ip + ":" + port);//"host:port"，未设置时用上面的地址
            connect = bootstrap.connect(chat.substring(0, chat.lastIndexOf(':')), Integer.parseInt(chat.substring(chat.lastIndexOf(':') + 1)));
            cf = new GenericFutureListener<Future<Void>>() {
                @Override
                public void operationComplete(Future<Void> future) throws Exception {
                    if(future.isSuccess()){
                        connect.removeListener(this);
                    }else{
                        connect = null;
                    }
                }
            };
            connect.addListener(cf);
            // Blocks until the connect completes and rethrows its failure, so a failed connect
            // reaches the catch block.
            connect.sync();
            Logs.d("######### Netty客户端连接成功，cost : " + (System.currentTimeMillis()-start)/1000F + "s");
        }catch (Exception e){
            Logs.d("########## Netty客户端连接失败，{}" + e.getMessage());
            close();
        }
    }

    /**
     * 关闭连接
     */
    public static void close(){
        if(worker != null){
            worker.shutdownGracefully();
        }
    }

    /**
     * 发送消息，未连接时先建立连接
     * @param gt
     */
    public synchronized static void sendMSG(GTP.GT gt){
        try {
            // The connection counts as dead when there is no connect future or its channel is
            // closed. The method is synchronized on the class, so two senders cannot both start
            // init.
            boolean isAlive = connect == null || !connect.channel().isOpen() ? false : true;
            if(false == isAlive){
                init();
                isAlive = connect == null ? false : true;
            }
            if (isAlive) {
                connect.channel().writeAndFlush(gt);
            }
        }catch (Exception e){
            close();
        }
    }

    public static void main(String[] args) throws Exception{
        GTP.HEART heart = GTP.HEART.newBuilder().setPing("ping").build();
        GTP.GT gt = GTP.GT.newBuilder().setType(1).setPhone("13800000000").setHeart(heart).build();
        sendMSG(gt);
    }


}
