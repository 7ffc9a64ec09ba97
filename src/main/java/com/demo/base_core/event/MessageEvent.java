/*
 * Bundles an event type and a text content into one object, which TcpServer posts on the default
 * EventBus when clients connect, send lines or disconnect.
 */
package com.demo.base_core.event;

/**
 * TCP消息事件实体类
 * 命名：MessageEvent
 * 用于在TCP服务端/客户端与UI/业务层之间传递事件
 * EventBus事件总线方式
 */
public class MessageEvent {
    // 正式使用的类型
    public static final String TYPE_TCP_STATUS = "tcp_status";  // 状态：连接/断开等
    /**
     * TcpServer posts this type once per line received from a client, with the raw line as
     * content.
     */
    public static final String TYPE_TCP_MSG = "tcp_msg";          // 普通消息
    public static final String TYPE_TCP_SYSTEM = "tcp_system";    // 系统日志

    public static final String TYPE_TTS_PLAY = "";

    public String type;     // 事件类型
    public String content;  // 事件内容

    public MessageEvent(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public static final String BT_CONNECTED = "BT_CONNECTED";
    public static final String BT_DISCONNECTED = "BT_DISCONNECTED";
}
