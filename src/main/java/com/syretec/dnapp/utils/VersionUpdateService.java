package com.syretec.dnapp.utils;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the user of a new version; if they accept, this service downloads the APK into
 * FileUtils' cache folder and hands it to the package installer through the FileProvider.
 */
public class VersionUpdateService extends IntentService {

    public VersionUpdateService() {
        super("VersionUpdateService");
    }

    public static void start(final Context context, final String downloadUrl, String message, final String versionName) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + versionName)
                .setMessage(message)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtils.showToast("正在下载新版本，下载完成后将打开安装");
                        context.startService(new Intent(context, VersionUpdateService.class)
                                .putExtra("url", downloadUrl).putExtra("versionName", versionName));
                    }
                })
                .show();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File apk = new File(FileUtils.getCachePath() + "dnapp_" + intent.getStringExtra("versionName") + ".apk");
        Request request = new Request.Builder().url(intent.getStringExtra("url")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            LogUtils.log("VersionUpdateService-----" + e);
            apk.delete();
            AppUtils.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("新版本下载失败，请稍后重试");
                }
            });
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(FileProvider.getUriForFile(this, "com.syretec.dnapp.fileProvider", apk),
                "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }
}
