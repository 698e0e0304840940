/*
 * Receives one file over TCP on a background thread. start() runs creatServer, which binds
 * Tools.PORT_FILE, accepts a single connection, and copies the socket's bytes into
 * Tools.newsavepath/Tools.newfileName, both read only after the connection arrives. Progress,
 * completion and failure are reported through Tools.Tips, and any exception closes the listening
 * socket.
 */
package com.zendeza.android.filetransit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 描述：TCP服务器
 */
public class FileTcpServer {
    private ServerSocket ss;

    public void start() {
        server s = new server();
        s.start();
    }

    /**
     * Closing the socket from another thread makes a blocked accept throw, which ends the server
     * thread through run's catch.
     */
    public void destroyServerSocket() {
        if (ss != null)
            try {
                ss.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    // 开始创建服务器
    public void creatServer() throws Exception {
        // A fresh listening socket is bound on each call, and accept then blocks this background
        // thread until the sender connects.
        ss = new ServerSocket(Tools.PORT_FILE);// 绑定端口
        new Socket();
        Socket s = ss.accept();// 从服务器端的Socket中获取客户端对象
        Tools.out("accept!");
        // 创建保存目标文件
        File file = new File(Tools.newsavepath + "/" + Tools.newfileName);
        // The canonical-path check rejects names such as ../x that would resolve outside the save
        // folder; the socket is closed and the exception reaches the error path in run.
        if (!isInsideFolder(new File(Tools.newsavepath), file)) {
            s.close();
            throw new IOException("invalid file name: " + Tools.newfileName);
        }
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // 创建网络输入流对象
        BufferedInputStream is = new BufferedInputStream(s.getInputStream());
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(
                file));
        Thread.sleep(1000);
        int len = 0;
        byte[] data = new byte[Tools.byteSize];
        Tools.sendProgress = 0;
        // read returns -1 once the sender closes its side, so the loop ends only after the whole
        // stream has arrived; sendProgress is the running byte total used for the progress
        // display.
        while ((len = is.read(data)) != -1) {
            os.write(data, 0, len);
            Tools.sendProgress += len;
            Tools.Tips(Tools.RECACTIVITY, Tools.RECFILEPROGRESS, null);// 进度
        }
        is.close();
        os.flush();
        os.close();
        // 通知操作结束
        s.close();
        ss.close();
        Tools.Tips(Tools.RECACTIVITY, Tools.RECFILEDONE, null);// 完成
        Tools.Tips(Tools.RECACTIVITY, Tools.SHOW, "文件接收完成:" + Tools.newfileName);
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as /FileTransit2 from passing as inside
        // /FileTransit.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    class server extends Thread {
        @Override
        public void run() {
            try {
                creatServer();
            } catch (Exception e) {
                e.printStackTrace();
                destroyServerSocket();
                Tools.Tips(Tools.RECACTIVITY, Tools.RECEIVE_ERROR, null);// 出错
            }
        }
    }
}
