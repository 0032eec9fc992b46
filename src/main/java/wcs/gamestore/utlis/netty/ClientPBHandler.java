package wcs.gamestore.utlis.netty;

import com.google.protobuf.ByteString;
import com.xu.tt.dto.GTP;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang3.StringUtils;

import wcs.gamestore.utlis.Logs;

/**
 * Type 3 carries control pongs (close, logout, readed), type 2 carries chat content, and type 4 is
 * sent back as a receipt.
 */
public class ClientPBHandler extends ChannelInboundHandlerAdapter {
    /**
     * 聊天监听器
     */
    public static ChatMsgListener chatMsgListener;

    /**
     * 设置聊天监听器
     * @param chatMsgListener
     */
    public void setChatMsgListener(ChatMsgListener chatMsgListener){
        // The field is static, so this instance setter changes the listener for every handler.
        ClientPBHandler.chatMsgListener = chatMsgListener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // msg must be a GT, as produced by the ProtobufDecoder ahead of this handler in ClientPB's
        // pipeline.
        GTP.GT gt = (GTP.GT) msg;
        if(gt != null && gt.getType() == 3){
            if("close".equals(gt.getPong())){
                ClientPB.close();//如是关闭状态，直接断开连接
            }
        }
        if(gt != null && gt.getType() == 3){//接收该登录失效的信息
            if("logout".equals(gt.getPong())){
                Logs.d("########## 您的帐号在其他设备登录，如非本人，请及时修改密码");
            }
        }
        if(gt != null && gt.getType() == 3 && "readed".equals(gt.getPong())){//已读回执，暂不处理
        }

        if(gt.getType() == 2){
            if(gt.getMsg() != null && gt.getMsg().getType() == 1){//"接收到文字消息"
                Logs.d("########## 收到文字，{}" + gt.getMsg().getStr());
                // chatMsgListener must be set before a text message arrives, otherwise this throws
                // NullPointerException.
                ClientPBHandler.chatMsgListener.msg(gt.getPhone(), gt.getMsg().getType(), gt.getMsg().getStr());
            }
            if(gt.getMsg() != null && gt.getMsg().getType() == 2){//"接收到图片消息")
                Logs.d("########## 收到图片");
                ByteString bs = gt.getMsg().getPic();
                // The file name is the current time to the second, so two pictures in the same
                // second go to the same file. It is kept in the temporary folder, which the app can
                // write (its cache folder on a device); the stream closes even when a write fails.
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), DateTool.now2Str(DateTool.DATETIME_NUMBER) + ".png"))) {
                    fileOutputStream.write(bs.toByteArray());
                }
            }
            // Echoes the message's pong back as a type 4 receipt for the same phone.
            if(StringUtils.isNotEmpty(gt.getPong())){//消息接收回执
                ctx.channel().writeAndFlush(GTP.GT.newBuilder().setType(4).setPhone(gt.getPhone()).setPong(gt.getPong()).build());//告诉服务器我的回执
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Logs.d( "########## 异常，exceptionCaught");
        cause.printStackTrace();
    }

    /**
     * 聊天监听
     */
    public interface ChatMsgListener {
        void msg(String phone, int msgType, String msg);
    }
}
