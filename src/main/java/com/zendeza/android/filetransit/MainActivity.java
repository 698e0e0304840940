/*
 * Start screen of the transfer feature. It stores the receive folder and the local display name in
 * static Tools fields, shows the name, and offers two actions. Receiving opens ReceiveActivity
 * only on a Wi-Fi network. Renaming opens a text dialog whose non-empty result is saved both in
 * Tools.localUserName and in the TaskManager preferences, so the next launch restores it.
 */
package com.zendeza.android.filetransit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 文件安卓秒传
 *
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private Button btnReceive, btnChangeName;
    private TextView tvName;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_transit_main);
        Utils.setActionBar(this, getString(R.string.file_transit_title),
                0);
        // Kept in static state because FileTcpServer and ReceiveActivity both build the target
        // path from Tools.newsavepath plus Tools.newfileName, so both see the same folder.
        Tools.newsavepath = Environment.getExternalStorageDirectory()
                + "/FileTransit";
        prefs = getSharedPreferences("TaskManager", Context.MODE_PRIVATE);
        // A saved nickname wins; on first run the device maker and model are joined with a space,
        // e.g. maker X and model Y give "X Y".
        Tools.localUserName = prefs
                .getString("FTLocalUserName", Build.MANUFACTURER + " "
                        + Build.MODEL);
        btnReceive = (Button) findViewById(R.id.btnReceive);
        btnReceive.setOnClickListener(this);
        btnChangeName = (Button) findViewById(R.id.btnChangeName);
        btnChangeName.setOnClickListener(this);
        tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText("您好\n" + Tools.getLocalUserName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent is told of every resume here and of the matching pause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReceive:// 接收文件
                // On any connection other than Wi-Fi the user only gets a long toast, and the
                // receive screen is not opened.
                if (Tools.isWifiNetwork(this)) {
                    // 跳转到接收界面
                    startActivity(new Intent(this, ReceiveActivity.class));
                } else {
                    Toast.makeText(
                            this,
                            "对不起，您当前网络环境不是WIFI，请接入WIFI后重试，谢谢！",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnChangeName:// 昵称设置
                // Declared final so the button listener below can look up the EditText in this
                // same inflated view after the user types.
                final View textEntryView = LayoutInflater.from(this).inflate(
                        R.layout.alert_dialog_text_entry2, null);
                Dialog dg = new AlertDialog.Builder(this)
                        .setTitle("请输入新昵称")
                        .setView(textEntryView)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        EditText et = (EditText) textEntryView
                                                .findViewById(R.id.file_name);
                                        String name = et.getText().toString();
                                        // An empty entry keeps the old name and only shows a
                                        // toast; any non-empty text, even spaces, is accepted.
                                        if (name.length() > 0) {
                                            Tools.localUserName = name;
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putString("FTLocalUserName",
                                                    Tools.localUserName);
                                            // commit writes synchronously, so the name is stored
                                            // before the label is updated.
                                            edit.commit();
                                            tvName.setText("您好\n"
                                                    + Tools.getLocalUserName());
                                        } else {
                                            Toast.makeText(MainActivity.this,
                                                    "请输入您的新昵称,谢谢！",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    // Empty handler: Cancel just dismisses the dialog and leaves
                                    // the name and preferences unchanged.
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).create();
                dg.show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is overridden after finish so that it applies to this exit
        // transition.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
