/*
 * Keeps one TCP client connection to a "host:port" address and reports its events to a
 * SocketResult. init starts a thread that connects and then reads in a loop, joining chunks until
 * the data ends with ')'. Each complete message is posted to handler, which calls socketResult on
 * the thread that built this object. sendMsg writes on a short-lived thread of its own; when there
 * is no live connection it closes and runs init again instead. The socket and stream fields are
 * shared by the reader thread, sendMsg and close.
 */
package com.galravio.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.data.HandlerKey;
import com.galravio.interfas.SocketResult;
import com.galravio.tools.LogSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * Socket连接TCP服务
 */
public class SocketTCP {

    /**
     * Server address as "host:port", split at the colon on every connect.
     */
    private String address;
    /**
     * 设置SOCKET地址
     */
    private SocketAddress socketAddress;
    /**
     * 打开Socket客户端
     */
    private Socket socket;
    /**
     * 获取Socket输入流
     */
    private InputStream inputStream;
    /**
     * 获取Socket输出流
     */
    private OutputStream outputStream;
    /**
     * Receives every event code. Connection and receive events arrive through handler, while send
     * results come straight from the sending thread.
     */
    private SocketResult socketResult;
    private final String TAG = getClass().getSimpleName();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * SocketTCP. That thread must have a Looper, and every callback routed through here runs on
     * it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerKey.CREATE_SUCCESS:
                    socketResult.result(HandlerKey.CREATE_SUCCESS, null);
                    break;
                case HandlerKey.CREATE_FAIL:
                    socketResult.result(HandlerKey.CREATE_FAIL, null);
                    break;
                case HandlerKey.RECEIVE_DONE:
                    socketResult.result(HandlerKey.RECEIVE_DONE, (byte[]) msg.obj);
                    break;
                case HandlerKey.RECEIVE_TIMEOUT:
                    socketResult.result(HandlerKey.RECEIVE_TIMEOUT, null);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public SocketTCP(String address, SocketResult socketResult) {
        this.socketResult = socketResult;
        this.address = address;
        // Connecting starts at once. Until CREATE_SUCCESS arrives, sendMsg finds no stream and
        // starts a reconnect.
        init();
    }

    private void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread's own socket. Once a reconnect has replaced the field, the thread
                // neither reports nor closes through the fields, which then belong to the new one.
                final Socket s = socket = new Socket();
                try {
                    String[] addressServer = address.split(":");
                    InetAddress address = InetAddress.getByName(addressServer[0]);
                    socketAddress = new InetSocketAddress(address, Integer.parseInt(addressServer[1]));
                    // Waits at most 10000 ms. A timeout, a refused connection or an unknown host
                    // is an IOException and is reported as RECEIVE_TIMEOUT.
                    s.connect(socketAddress, 10000);
                    inputStream = s.getInputStream();
                    outputStream = s.getOutputStream();
                    handler.sendEmptyMessage(HandlerKey.CREATE_SUCCESS);
                    byte[] joined;
                    byte[] bufferResult = null;
                    // close() sets this field to null, which ends the loop at its next check.
                    while (inputStream != null) {
                        byte[] buffer = new byte[1024 * 8];
                        int len = 0;
                        try {
                            // If the read fails because close() closed the socket, the thread returns
                            // without any callback; any other failure, such as a reset by the peer,
                            // is reported as code 33. If the read returns -1 at the end of the
                            // stream, the copy below throws, which leads to code 1.
                            len = inputStream.read(buffer, 0, buffer.length);
                        } catch (Exception e) {
                            if (s.isClosed()) {
                                return;
                            }
                            throw e;
                        }
                        if (bufferResult == null) {
                            // Example: reads of 3 and then 4 bytes leave a 7-byte bufferResult,
                            // with the first read's bytes first.
                            bufferResult = Arrays.copyOf(buffer, len);
                        } else {
                            joined = new byte[bufferResult.length + len];
                            System.arraycopy(bufferResult, 0, joined, 0, bufferResult.length);
                            System.arraycopy(buffer, 0, joined, bufferResult.length, len);
                            bufferResult = joined;
                        }
                        // 一条完整消息以')'结尾
                        if (bufferResult[bufferResult.length - 1] == 0x29) {
                            Message msg = new Message();
                            msg.what = HandlerKey.RECEIVE_DONE;
                            msg.obj = bufferResult;
                            handler.sendMessage(msg);
                            bufferResult = null;
                        }
                        //每次读取后等待10毫秒
                        Thread.sleep(10);
                    }
                } catch (IOException e) {
                    if (socket == s) {
                        handler.sendEmptyMessage(HandlerKey.RECEIVE_TIMEOUT);
                        close();
                    }
                } catch (Exception e) {
                    LogSwitch.e(TAG, "init", "Exception", e);
                    if (socket == s) {
                        handler.sendEmptyMessage(HandlerKey.CREATE_FAIL);
                        close();
                    }
                }
            }
        }).start();
    }

    /**
     * 发信息给服务器
     */
    public void sendMsg(final byte[] content) {
        // When there is no live socket, or its output stream is not set yet, the content is not
        // sent. Code 2 goes out and a reconnect starts instead.
        final OutputStream out = outputStream;
        if (socket == null || !socket.isConnected() || socket.isClosed() || out == null) {
            handler.sendEmptyMessage(HandlerKey.CREATE_RECONNECT);
            close();
            init();
        } else {
            // SEND_SUCCESS and SEND_FAIL reach socketResult on this worker thread, not through
            // handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(content);
                        out.flush();
                        socketResult.result(HandlerKey.SEND_SUCCESS, null);
                    } catch (IOException e) {
                        socketResult.result(HandlerKey.SEND_FAIL, null);
                        LogSwitch.e(TAG, "sendMsg", "IOException", e);
                    }
                }
            }).start();
        }
    }

    /**
     * socket关闭
     */
    public void close() {
        LogSwitch.d(TAG, "close", "socket closed");
        try {
            // The socket field is closed but kept, so sendMsg later sees isClosed() and
            // reconnects.
            if (socket != null) {
                socket.close();
                socketAddress = null;
            }
            if (inputStream != null) {
                // Closing the socket already closes its streams. Setting the fields to null is
                // what stops the read loop and makes sendMsg reconnect.
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            // An IOException from one of the closes skips the remaining steps, so the fields after
            // it stay set.
            LogSwitch.e(TAG, "close", "IOException", e);
        }
    }
}
