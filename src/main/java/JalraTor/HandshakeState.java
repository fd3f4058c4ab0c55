package JalraTor;

/**
 * 服务器进程的握手状态。
 */
enum HandshakeState {
    /**
     * Start state before any handshake step has happened.
     */
    IDLE_STATE,
    WAIT_CLIENT_HELLO_STATE,                  //已启动握手
    RECV_CLIENT_HELLO_STATE,                  //已收到客户端的 Hello 消息
    SENT_SERVER_HELLO_STATE,                  //已发送服务器 Hello 消息
    RECV_KEY_CHANGE_STATE,                    //已收到客户端的密钥更改消息
    HAND_SHAKE_DONE_STAGE,                    //握手已完成
;
}
