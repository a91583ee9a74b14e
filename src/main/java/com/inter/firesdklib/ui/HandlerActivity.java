/*
 * Finishes at once after one optional check. If the named package is not installed and the given
 * APK path is non-empty but has no file, it shows a not-found toast, and only when an app name was
 * supplied.
 */
package com.inter.firesdklib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.utils.AndroidUtils;

import java.io.File;

public class HandlerActivity  extends Activity {
	
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String APK_PATH = "APK_PATH";
	public static final String APP_NAME = "APP_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        if(intent!=null&&intent.hasExtra(PACKAGE_NAME)){
            String packageName = intent.getStringExtra(PACKAGE_NAME);
			// 该包名未安装
            if(!AndroidUtils.isInstalledByPackageName(this, packageName)){
				String apkPath = intent.getStringExtra(APK_PATH);
				String appName = intent.getStringExtra(APP_NAME);
				// Empty paths and existing files both skip the toast.
				if(!(TextUtils.isEmpty(apkPath) || new File(apkPath).exists())){
					// apk不存在
                    if(!TextUtils.isEmpty(appName)){
                        Toast.makeText(this, Constants.APK_FILE_NOT_EXIST, Toast.LENGTH_SHORT).show();
                    }
				}
			}
        }

        finish();
    }
}
