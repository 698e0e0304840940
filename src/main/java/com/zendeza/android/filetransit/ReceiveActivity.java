/*
 * Shows the receiving screen and drives one incoming transfer. onCreate publishes the activity in
 * Tools.recA, calls tools.receiveMsg and starts a FileTcpServer. The handler reacts to message
 * codes, among them RECFILEPROGRESS, RECFILEDONE and RECEIVE_ERROR, which FileTcpServer passes to
 * Tools.Tips. File info resets the progress circle, progress advances it, done offers to open or
 * share the file, and an error deletes the partial file. The isBadFile flag records bytes written
 * without completion, so leaving mid-transfer deletes the incomplete file in onDestroy.
 */
package com.zendeza.android.filetransit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.MiscUtil;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 描述：接收文件
 *
 */
public class ReceiveActivity extends Activity implements View.OnClickListener {
    private Button btnHelp;
    private CircleProgressView cpv;
    private TextView tvTips;
    private ImageView ivRotate;
    private Animation rotateAnim;
    private FrameLayout flCircle;

    private Tools tools;
    private FileTcpServer server;
    /**
     * True while a transfer has written bytes without reporting completion; onDestroy deletes the
     * target file if it is still true.
     */
    private boolean isBadFile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_receive_main);
        Utils.setActionBar(this, getString(R.string.file_transit_title),
                0);
        flCircle = (FrameLayout) findViewById(R.id.flCircle);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(this);
        tvTips = (TextView) findViewById(R.id.tvTips);
        tvTips.setText(Tools.getLocalUserName() + "\n稍安勿躁，静候对方发送。。。");
        cpv = (CircleProgressView) findViewById(R.id.cpv);
        ivRotate = (ImageView) findViewById(R.id.ivRotateBg);
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        Tools.cpvRotate(this, cpv);
        // Tools.recA points at this activity until onDestroy clears it.
        Tools.recA = this;
        tools = new Tools();
        // Views are bound before the listeners start, because the handler updates tvTips, cpv,
        // flCircle and ivRotate as soon as messages arrive.
        tools.receiveMsg();
        receiveFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: clear the flag through setUdpReceiveFlag, broadcast CMD_OFFLINE, drop
        // the static reference, close the listening socket so a waiting accept fails and its
        // thread ends, then remove any half-written file.
        tools.setUdpReceiveFlag(false);
        tools.broadSelf(Tools.CMD_OFFLINE);
        Tools.recA = null;
        if (server != null)
            server.destroyServerSocket();
        if (isBadFile) deleteBadFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 开始接收文件
    public void receiveFile() {
        // Each call makes a new server whose thread binds Tools.PORT_FILE and waits for one file;
        // the reference is kept so onDestroy can close its socket.
        server = new FileTcpServer();
        server.start();
    }

    /**
     * Builds the same path FileTcpServer writes to and removes the file only if it exists and
     * resolves inside the save folder, so a name containing .. cannot delete a file elsewhere.
     */
    public void deleteBadFile() {
        String path = Tools.newsavepath + "/" + Tools.newfileName;
        File file = new File(path);
        if (file != null && isInsideFolder(new File(Tools.newsavepath), file)
                && file.exists()) {
            file.delete();
        }
    }

    /**
     * Same containment test as in FileTcpServer, but a path that cannot be resolved yields false,
     * so deleteBadFile skips the delete instead of throwing.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    // 消息处理
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Tools.SHOW:
                    String str = (String) msg.obj;
                    Toast.makeText(ReceiveActivity.this, str,
                            Toast.LENGTH_SHORT).show();
                    break;
                case Tools.RECFILEINFO:
                    // 开始接收文件
                    FileInfo info = (FileInfo) msg.obj;
                    tvTips.setText("正在接收：" + info.fileName + "\n大小："
                            + Utils.getFileLengthByLength(info.fileSize));
                    flCircle.setVisibility(View.VISIBLE);
                    cpv.setVisibility(View.VISIBLE);
                    cpv.setElapseAngle(0);
                    ivRotate.setVisibility(View.VISIBLE);
                    ivRotate.startAnimation(rotateAnim);
                    isBadFile = false;
                    break;
                case Tools.RECFILEPROGRESS:
                    // 传送中
                    isBadFile = true;
                    if (Tools.sendProgress > 0) {
                        // The angle is the received fraction of 360, truncated by the int cast: 5
                        // MB of a 20 MB file gives 360*5/20 = 90 degrees, a quarter circle.
                        cpv.setElapseAngle((int) (360 * Tools.sendProgress / Tools.fileSize));
                    }
                    break;
                case Tools.RECFILEDONE:
                    // 传送完成
                    isBadFile = false;
                    cpv.setElapseAngle(360);
                    ivRotate.clearAnimation();
                    ivRotate.setVisibility(View.GONE);
                    // Final so the three button listeners can still use the path after this
                    // handler returns.
                    final String path = Tools.newsavepath + "/"
                            + Tools.newfileName;
                    Dialog dg = new AlertDialog.Builder(ReceiveActivity.this)
                            .setTitle("文件接收完成")
                            .setMessage("文件保存至：" + path)
                            .setNegativeButton("打开",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW);
                                            if (Tools.newfileName
                                                    .toLowerCase().endsWith(".apk")) {
                                                intent.setDataAndType(
                                                        Uri.fromFile(new File(path)),
                                                        "application/vnd.android.package-archive");
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(ReceiveActivity.this,
                                                            "应用安装失败，抱歉！",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                intent.setDataAndType(Uri.fromFile(new File(
                                                        path)), "*/*");
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(ReceiveActivity.this,
                                                            "找不到相应的APP打开！",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }
                                            finish();
                                        }
                                    })
                            .setNeutralButton("发送",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Hands the saved file to MiscUtil.shareFile with a
                                            // chooser title and a subject naming the app, then
                                            // closes the screen.
                                            MiscUtil.shareFile(
                                                    ReceiveActivity.this,
                                                    "发送到",
                                                    "来自"
                                                            + getResources().getString(R.string.app_name)
                                                            + "文件分享", "", path);
                                            finish();
                                        }
                                    })
                            .setPositiveButton("完成",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                        }
                                    }).create();
                    dg.show();
                    break;
                case Tools.RECEIVE_ERROR:// 传送出错
                    // The partial file is deleted at once, before the dialog appears, rather than
                    // waiting for onDestroy.
                    deleteBadFile();
                    Dialog dg1 = new AlertDialog.Builder(ReceiveActivity.this)
                            .setTitle("接收文件出错")
                            .setMessage("对不起，网络故障，请重试！")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                        }
                                    }).create();
                    dg1.show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // btnHelp is the only view registered with this listener, so no id check is needed.
        Dialog dg = new AlertDialog.Builder(this)
                .setTitle("发送帮助")
                .setMessage(
                        "在文件清理或文件管理器中选择文件点击发送，然后选择安卓文件秒传即可！")
                .setPositiveButton("知道了",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        dg.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is applied to this exit, as in MainActivity.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
