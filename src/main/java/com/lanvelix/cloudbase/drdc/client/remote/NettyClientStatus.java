package com.lanvelix.cloudbase.drdc.client.remote;

/**
 * socket client 状态
 *
 */
public enum NettyClientStatus {

    /**
     * 启动完毕、即将connect
     */
    Starting,


    /**
     * 客户端连接、正常。等待发送数据
     */
    Ready,

    /**
     * 工作中
     */
    Working,

    /**
     * Terminal state: exception() and disconnected() do nothing once it is reached.
     */
    Stopped;
}
