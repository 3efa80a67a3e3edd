/*
 * Base activity that obtains storage or media access before handing control to subclasses.
 * onCreate checks the one permission that matters for the running Android version. If it is held,
 * onPermissionsGranted is called directly; otherwise a permission set is requested under request
 * code 1. onRequestPermissionsResult then calls onPermissionsGranted on a grant.
 */
package app.movie.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public abstract class BasePermissionActivity extends ui.BaseActivity {


    // 旧方式ストレージ権限
    public static final String[] LEGACY_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // メディア権限
    public static final String[] MEDIA_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * Reached directly from onCreate or later from onRequestPermissionsResult. In the direct case
     * it runs inside onCreate, so a subclass that calls super.onCreate first sees it before the
     * rest of its own onCreate.
     */
    public abstract void onPermissionsGranted();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 現在のSDKバージョンにより必要な権限を分岐し、既に権限が与えられているかチェックして
        // 下記いずれかのパターンで処理を実行する。
        // ・必要な権限が既に与えられている場合、onPermissionsGrantedを呼ぶ
        // ・必要な権限が与えられていない場合、権限付与をユーザーにリクエストし、その結果をonRequestPermissionsResultで受け
        // 　権限が与えられた場合にonPermissionsGrantedを呼ぶ
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 33 (TIRAMISU) only WRITE_EXTERNAL_STORAGE is checked, and from 33 on only
        // READ_MEDIA_VIDEO. INTERNET and READ_EXTERNAL_STORAGE are requested but do not affect
        // this check.
        int result = ContextCompat.checkSelfPermission(this, sdkVersion < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_VIDEO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted();
        } else {
            // The same version split picks the array whose last entry is the permission just
            // checked, which is the entry onRequestPermissionsResult inspects.
            if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
                validateRequestPermissionsRequestCode(1);
                // Both branches use request code 1, so one case in onRequestPermissionsResult
                // handles either request.
                requestPermissions(LEGACY_PERMISSIONS, 1);
            } else {
                validateRequestPermissionsRequestCode(1);
                requestPermissions(MEDIA_PERMISSIONS, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes get only the superclass handling above.
        switch (requestCode) {
            case 1:
                // Only the last result, the storage or media permission that onCreate checks (INTERNET,
                // always granted, comes first), is examined. An empty array from an interrupted request, or
                // a denial, calls nothing and leaves the activity waiting.
                if (grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsGranted();
                }
                break;
        }
    }
}
