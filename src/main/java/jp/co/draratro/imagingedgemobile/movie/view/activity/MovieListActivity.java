/*
 * Shows videos from two saving folders as two tabbed list pages, lets the user select and rotate
 * videos, and hands the selection to PreviewActivity, or returns it to the caller when opened in
 * add mode. onCreate reads the folder paths, registers the media receiver and wires the toolbar,
 * then checks runtime permissions; handleIntentAction and setupViewPager run only once permission
 * is held. The selection-done listener rounds each selected video's rotation, checks free storage
 * and orientation consistency, then launches PreviewActivity with request code 0, whose result
 * comes back through onActivityResult. A player fragment is shown over the list on item click and
 * tracked in detailFragment until playback ends, back is pressed or the activity pauses.
 * pagerAdapter and viewPager must be set before any listener that looks up a page fragment runs.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import util.FragmentTransactions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.settings.SettingsRepository;
import app.settings.AppMode;
import g4.DailyRunTask;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import util.CollectionUtils;
import logging.Logger;
import app.movie.core.AppCleaner;
import app.movie.core.FilePaths;
import app.movie.core.MediaEventReceiver;
import app.movie.core.NamedRange;
import media.MediaStoreHelper;
import media.StorageUtils;
import edit.data.EditData;
import androidx.core.content.ContextCompat;
import app.movie.ui.BasePermissionActivity;
import app.movie.ui.MovieListCloseClickListener;
import app.movie.ui.MovieListDialogListener;
import app.movie.ui.MovieListEditDialogListener;
import app.movie.ui.MovieListShareDialogListener;
import app.movie.ui.MovieListTopScreenDialogListener;
import app.album.AlbumAdapter;
import app.album.MovieListFragment;
import app.album.MoviePlayerFragment;
import app.video.VideoItem;

// 动画列表界面
public class MovieListActivity extends BasePermissionActivity
        implements MovieListFragment.SelectionListener, MoviePlayerFragment.PlayerCallbacks,
        MediaEventReceiver.MediaEventListener {

    public static final int R = 0;

    /**
     * Built with this activity as its listener and registered twice in onCreate, once for storage
     * unmount and once for headset plug; onDestroy unregisters it and nulls it.
     */
    public MediaEventReceiver mediaReceiver = new MediaEventReceiver(this); // 媒体状态接收器

    /**
     * Its checked and enabled states are both driven by onSelectionModeChanged, and the more menu
     * reads its enabled state to decide whether rotation is offered.
     */
    public ToggleButton selectToggle; // 选择切换按钮
    public Toolbar toolbar;
    public TabLayout tabLayout;
    /**
     * Stays null until setupViewPager runs, which happens only once permission is held; a new
     * adapter replaces it on every setupViewPager call.
     */
    public MovieListPagerAdapter pagerAdapter; // 分页适配器
    public ViewPager viewPager;
    /**
     * Non-null only while a player fragment is added over the list; onPlaybackFinished,
     * onBackPressed and onPause remove the fragment and reset this to null.
     */
    public MoviePlayerFragment detailFragment; // 播放器详情页 Fragment

    /**
     * Set when onMovieDeleted shows its notice; cleared by that dialog's dismiss listener and
     * dismissed in onResume.
     */
    public AlertDialog resumeDialog = null; // 动画被删除提示弹窗
    /**
     * Created by showPermissionDeniedDialog and dismissed once a later permission request
     * succeeds.
     */
    public AlertDialog permissionDialog = null; // 权限弹窗
    /**
     * Set when the selection needs more space than is free; onPause dismisses it and clears it.
     */
    public AlertDialog storageDialog = null; // 存储空间不足弹窗

    /**
     * Both paths are read in onCreate and handed to the list fragments by getItem: this one to
     * page 0, the next one to page 1.
     */
    public String imagingEdgeFolderPath; // IEM 文件夹路径
    public String uxportalFolderPath; // CA_IMAGES 文件夹路径

    /**
     * Set by the "action_add_movie" intent action; when true, the selection-done button returns
     * the selection as this activity's result instead of opening the preview.
     */
    public boolean addMovieMode = false; // 新增动画模式
    /**
     * Set when the activity is started with a send or send-multiple action; onActivityResult then
     * rebuilds the pager instead of reloading each page.
     */
    public boolean shareMode = false; // 从其他软件分享文件到本软件

    /**
     * 判断所有动画的方向是否与目标方向匹配
     * @param items 动画清单（包含路径和角度信息）
     * @param targetIsPortrait 目标方向是否为竖屏
     */
    public static boolean isAllOrientationMatch(ArrayList<NamedRange> items,
                                                boolean targetIsPortrait) {
        // With nothing to check the selection counts as matching, so callers do not have to
        // special-case an empty list.
        if (items.isEmpty()) return true; // 空列表视为匹配通过
        for (NamedRange range : items) {
            // Any file that cannot be opened makes the whole check fail, even when every other
            // item matches.
            final int fd = StorageUtils.openFdForPath(range.name);
            if (fd < 0) return false;
            // 计算实际显示方向（视频旋转角 + 默认方向角）
            int degree = range.width + GyroData.getDefaultOrientationDegree(fd);
            if (targetIsPortrait != FragmentTransactions.isPortraitDegree(FragmentTransactions.normalizeDegree(degree))) {
                // 任一动画方向不匹配
                return false;
            }
        }
        return true;
    }

    /**
     * 删除路径中包含指定字符串的动画，有删除时提示用户
     * @param msg
     */
    @Override
    public final void onMovieDeleted(String msg) {
        // Summed over both pages; a page whose adapter is not ready subtracts one, so for example
        // one such page plus one removed video on the other page totals 0 and no notice is shown.
        int removedCount = 0;
        // 遍历所有页面的 Fragment
        if (pagerAdapter != null) {
            // Two pages, matching getCount of the pager adapter.
            for (int i = 0; i < 2; i++) {
                MovieListFragment albumFragment = pagerAdapter.getMovieFragment(viewPager, i);
                if (albumFragment.adapter == null) {
                    removedCount += -1;
                    continue;
                }

                int count = 0;
                // 复制适配器数据，并删除包含'msg'字符串的元素
                ArrayList<Object> items = new ArrayList<>(albumFragment.adapter.items);
                for (Object item : albumFragment.adapter.items) {
                    // Matching is a substring test on the title, so one call can remove several
                    // videos; non-video entries such as album header strings are always kept.
                    if (item instanceof VideoItem && ((VideoItem) item).title.contains(msg)) {
                        ++count; // 累计
                        items.remove(item);
                    }
                }
                // 存储处理后的动画列表
                albumFragment.adapter.items = items;

                // 删除后面紧跟着另一个标题的标题（该相册已无动画）
                ArrayList<Object> pruned = new ArrayList<>(albumFragment.adapter.items);
                // Scans backward from the second-to-last entry, reading the unchanged list and
                // removing from the copy; removing at j never shifts the entries below j, so later
                // indices stay valid. For [A, v1, B, C, v2] only B is removed, since B is directly
                // followed by header C.
                for (int j = albumFragment.adapter.items.size() - 2; j >= 0; j--) {
                    Object current = albumFragment.adapter.items.get(j);
                    Object next = albumFragment.adapter.items.get(j + 1);
                    if (current instanceof String && next instanceof String) {
                        // 删除自己
                        pruned.remove(j);
                    }
                }
                // 末尾的标题已无动画
                if (!pruned.isEmpty()) {
                    Object last = pruned.get(pruned.size() - 1);
                    if (last instanceof String) {
                        pruned.remove(pruned.size() - 1);
                    }
                }
                albumFragment.adapter.items = pruned;
                removedCount += count;
            }
        }

        // The notice cannot be cancelled by touching outside it; closing it refreshes both pages
        // and clears resumeDialog.
        if (removedCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(2131820686).setCancelable(false)
                    .setPositiveButton(2131820592, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshPages();
                            resumeDialog = null;
                        }
                    });
            resumeDialog = builder.show();
        }
    }

    /**
     * Left empty; the flow after a permission request is handled in onRequestPermissionsResult.
     */
    @Override
    public final void onPermissionsGranted() {

    }

    /**
     * 处理启动意图（其他APP分享的文件、新增动画）
     */
    public final void handleIntentAction() {
        final Intent intent = getIntent();
        // Without an intent or action there is nothing to handle and the list opens normally.
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            // 从其他软件分享数据
            case Intent.ACTION_SEND:
            case Intent.ACTION_SEND_MULTIPLE:
                shareMode = true;
                EditData editData = EditData.sInstance;
                File file = new File(FilePaths.getEditHistoryPath(this));
                // An existing edit history file makes the user choose between the listeners set
                // below, instead of going straight to the preview.
                if (file.exists()) {
                    // 存在编辑记录，需要弹窗询问用户选择
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(2131820805);
                    builder.setPositiveButton(2131820592, new MovieListEditDialogListener(this));
                    builder.setNegativeButton(2131820583, new MovieListShareDialogListener(this, intent));
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    // With no edit history the shared file paths are forwarded to PreviewActivity
                    // with request code 0, so the result reaches onActivityResult.
                    Intent editIntent = new Intent(this, PreviewActivity.class);
                    editIntent.setAction(Intent.ACTION_EDIT);
                    editIntent.putStringArrayListExtra("extra_shared_file_path",
                            intent.getStringArrayListExtra("extra_shared_file_path"));
                    startActivityForResult(editIntent, 0);
                }
                break;

            // 新增动画
            case "action_add_movie":
                // 菜单处理
                this.toolbar.getMenu().clear(); // 清空菜单
                // Starts add mode with the select toggle unchecked and disabled.
                onSelectionModeChanged(false);
                // 设置返回按钮
                this.toolbar.setNavigationIcon(2131623936);
                this.toolbar.setNavigationContentDescription(2131820582);
                // The navigation button now closes through MovieListCloseClickListener instead of
                // opening the more menu set in onCreate.
                this.toolbar.setNavigationOnClickListener(new MovieListCloseClickListener(this));
                // 设置新增动画标志
                this.addMovieMode = true;
                break;
        }
    }

    // 回调：视频单击，显示播放详情页
    @Override
    public final void onItemClicked(VideoItem movieInfo) {
        FragmentManager childFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = FragmentTransactions.beginTransaction(childFragmentManager, childFragmentManager);
        MoviePlayerFragment moviePlayerFragment = new MoviePlayerFragment();
        Bundle bundle = new Bundle();
        // 动画信息
        bundle.putSerializable("movie_info", movieInfo);
        moviePlayerFragment.setArguments(bundle);

        // Kept so later back, pause or playback-end handling can remove this exact fragment.
        this.detailFragment = moviePlayerFragment;
        beginTransaction.add(2131296574, this.detailFragment);
        beginTransaction.show(this.detailFragment);
        beginTransaction.commit();
    }

    // 回调：播放动画结束
    @Override
    public final void onPlaybackFinished() {
        FragmentManager childFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = FragmentTransactions.beginTransaction(childFragmentManager, childFragmentManager);
        beginTransaction.remove(this.detailFragment);
        // Cleared before commit so the media callbacks stop reaching the removed player.
        this.detailFragment = null;
        beginTransaction.commit();
        // Both pages are refreshed after the player closes.
        refreshPages();
    }

    // 暂停播放详情页面
    @Override
    public final void onMediaUnmounted() {
        // Only a visible player is paused; with no player the event is ignored.
        if (this.detailFragment != null) {
            this.detailFragment.pausePlayback();
        }
    }

    // 暂停播放详情页面
    @Override
    public final void onHeadsetUnplugged() {
        if (this.detailFragment != null) {
            this.detailFragment.pausePlayback();
        }
    }

    /**
     * 从预览界面返回
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is used by both PreviewActivity launches in this class.
        if (requestCode == 0) {
            // A cancelled preview finishes this activity too.
            if (resultCode != RESULT_CANCELED) {
                // Result code 3 returns to TopScreenActivity, clearing activities above it, and
                // closes this list.
                if (resultCode == 3) {
                    // 切到 TopScreenActivity
                    Intent topIntent = new Intent(this, TopScreenActivity.class);
                    topIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(topIntent);
                    finish();
                } else {
                    // Outside share mode each page reloads its albums; in share mode the whole
                    // pager adapter is built again.
                    if (!shareMode) {
                        for (int i = 0; i < 2; i++) {
                            MovieListFragment movieFragment = pagerAdapter.getMovieFragment(viewPager, i);
                            movieFragment.reloadAlbums(this);
                        }
                    } else {
                        setupViewPager();
                    }
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // With no player shown back behaves normally; otherwise it only closes the player and
        // keeps the list open.
        if (this.detailFragment == null) {
            super.onBackPressed();
            return;
        }
        FragmentManager childFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = FragmentTransactions.beginTransaction(childFragmentManager, childFragmentManager);
        beginTransaction.remove(this.detailFragment);
        this.detailFragment = null;
        beginTransaction.commit();
        refreshPages();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492896);

        // The paths are read before the pager exists because getItem passes them into each page's
        // arguments.
        imagingEdgeFolderPath = ColloApplication.instance.settingsRepository.getSavingPath(AppMode.ImagingEdgeMobile);
        Logger.info("IEM folder path = " + imagingEdgeFolderPath);

        uxportalFolderPath = ColloApplication.instance.settingsRepository.getSavingPath(AppMode.UXportal);
        Logger.info("CA_IMAGES folder path = " + uxportalFolderPath);

        addMovieMode = false;

        // 注册卸载存储的意图筛选器
        IntentFilter unmountFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        // The unmount broadcast carries a file data URI, and a filter with no data scheme would
        // not match it.
        unmountFilter.addDataScheme("file");
        registerReceiver(this.mediaReceiver, unmountFilter);
        // 注册监听耳机插拔事件
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(this.mediaReceiver, filter);

        // 获取屏幕尺寸
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        viewPager = findViewById(2131296725);
        tabLayout = findViewById(2131296726);
        toolbar = findViewById(2131296482);
        // 选择/取消选择
        selectToggle = findViewById(2131296456);

        toolbar.setAccessibilityTraversalAfter(2131296482);
        // 设置导航按钮描述
        toolbar.setNavigationContentDescription(2131820699);
        // 更多操作监听（导航按钮处理）
        toolbar.setNavigationOnClickListener(moreMenuListener);
        // 更新"选择完成"按钮可用性
        onSelectionModeChanged(false);

        selectToggle.setOnClickListener(selectDoneListener);

        viewPager.addOnPageChangeListener(pageChangeListener);
        // 动态权限（适配）
        int sdk = Build.VERSION.SDK_INT;
        // On API 33 and later only READ_MEDIA_VIDEO is needed; older versions need both write and
        // read external storage.
        boolean hasPermission = sdk >= 33
                ? ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)
                == PackageManager.PERMISSION_GRANTED
                : ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                == PackageManager.PERMISSION_GRANTED);

        // 没有权限，申请权限
        if (!hasPermission) {
            String[] neededPerms = sdk  >= 33
                    ? new String[] { Manifest.permission.READ_MEDIA_VIDEO }
                    : new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE };
            // Request code 1 is the only code onRequestPermissionsResult acts on.
            ActivityCompat.requestPermissions(this, neededPerms, 1);
        } else {
            // 处理启动意图
            handleIntentAction();
            // 配置“分页”适配器
            setupViewPager();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The null check keeps a second call from unregistering twice, which would throw.
        if (this.mediaReceiver != null) {
            unregisterReceiver(this.mediaReceiver);
            this.mediaReceiver = null;
        }
    }

    // 暂停生命周期
    @Override
    public final void onPause() {
        super.onPause();
        // The player is removed rather than paused, so the list is shown when the activity comes
        // back.
        if (this.detailFragment != null) {
            FragmentManager childFragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = FragmentTransactions.beginTransaction(childFragmentManager, childFragmentManager);
            beginTransaction.remove(this.detailFragment);
            this.detailFragment = null;
            beginTransaction.commit();
        }

        final Dialog dialog = storageDialog;
        // A shown storage warning is dismissed and forgotten when leaving the screen.
        if (dialog != null && dialog.isShowing()) {
            storageDialog.dismiss();
            storageDialog = null;
        }
    }

    /**
     * 权限请求结果
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length == 0) {
                // 权限被拒绝
                showPermissionDeniedDialog();
                return;
            }
            // 遍历，查看是否有权限
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 任一权限被拒绝
                    showPermissionDeniedDialog();
                    return;
                }
            }
            // 关闭仍在显示的权限弹窗
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            // 处理启动意图
            handleIntentAction();
            // 配置“分页”适配器
            setupViewPager();
        }
    }

    // 恢复生命周期
    @Override
    public final void onResume() {
        super.onResume();

        SettingsRepository repository = ColloApplication.instance.settingsRepository;
        // 上次执行的日期
        String lastRunDate = repository.preferences.context.getSharedPreferences("DATA_SHARE", 0)
                .getString("RUN_ONCE_A_DAY", null);
        // 当前日期
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new GregorianCalendar().getTime());
        boolean ranToday = lastRunDate != null && lastRunDate.equals(today);
        // 每天执行一次
        if (!(ranToday || !repository.storage.isReady() && TextUtils.isEmpty(repository.getSelectedRegion()))) {
            new DailyRunTask(repository.storage.getRootPath(), repository.context,
                    repository.settings).execute(new Void[0]);
        }

        // Dismissing here fires the dialog's dismiss listener, which refreshes both pages before
        // resumeDialog is cleared.
        if (this.resumeDialog != null && this.resumeDialog.isShowing()) {
            this.resumeDialog.dismiss();
            this.resumeDialog = null;
        }
    }

    /**
     * 配置分页适配器和标签
     */
    public final void setupViewPager() {
        // The "add_movie_flag" extra reaches each page as its add-mode argument; with no intent
        // add mode is off.
        if (getIntent() != null) {
            Intent intent = getIntent();
            pagerAdapter = new MovieListPagerAdapter(this, getSupportFragmentManager(),
                    intent.getBooleanExtra("add_movie_flag", false));
        } else {
            pagerAdapter = new MovieListPagerAdapter(this, getSupportFragmentManager(),false);
        }

        viewPager.setAdapter(pagerAdapter);
        // 配置"分页适配器"
        tabLayout.setupWithViewPager(viewPager);

        // 设置分页标题
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        // Tabs 0 and 1 exist because the adapter always reports two pages.
        tab.setText(getString(2131820692));

        tab = tabLayout.getTabAt(1);
        tab.setText(getString(2131820690));
    }

    /**
     * 显示权限拒绝弹窗
     */
    public final void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(2131820748)
                .setNegativeButton(2131820592, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setPositiveButton(2131820598, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Opens this app's system details page so the user can grant permission there,
                // then finishes.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                finish();
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * 选择状态改变（"选择完成"按钮的选中状态）
     * @param enabled 按钮是否可用（是否处于选择模式）
     */
    @Override
    public final void onSelectionModeChanged(boolean enabled) {
        // Checked and enabled always take the same value, so the toggle is usable only while a
        // selection exists.
        this.selectToggle.setChecked(enabled);
        this.selectToggle.setEnabled(enabled);
    }

    /**
     * 内部类：分页适配器
     */
    public final class MovieListPagerAdapter extends FragmentPagerAdapter {
        public final Context context;
        public final boolean addMovieFlag;

        /**
         * addMovieFlag is copied into every page fragment created by getItem.
         */
        public MovieListPagerAdapter(Context context, FragmentManager fm, boolean addMovieFlag) {
            super(fm);
            this.context = context;
            this.addMovieFlag = addMovieFlag;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 shows the IEM folder, page 1 the CA_IMAGES folder.
            MovieListFragment fragment = new MovieListFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_iem_album", position == 0);
            bundle.putBoolean("is_add_mode", addMovieFlag);
            bundle.putString("folder_path", position == 0 ? imagingEdgeFolderPath : uxportalFolderPath);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        // 返回Fragment
        public final MovieListFragment getMovieFragment(ViewPager container, int position) {
            // instantiateItem returns the fragment already held by the fragment manager for that
            // position and only calls getItem when none exists, so repeated lookups reuse the same
            // page.
            return (MovieListFragment) instantiateItem(container, position);
        }
    }

    /**
     * 顶部：更多按钮单击
     */
    public final View.OnClickListener moreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MovieListActivity activity;
            PopupMenu popupMenu = new PopupMenu(activity = MovieListActivity.this, v);
            popupMenu.getMenuInflater().inflate(2131558402, popupMenu.getMenu());
            // 选择完成按钮不可用时禁用旋转
            if (!activity.selectToggle.isEnabled()) {
                popupMenu.getMenu().findItem(2131296492).setEnabled(false);
                popupMenu.getMenu().findItem(2131296491).setEnabled(false);
            }
            popupMenu.setOnMenuItemClickListener(moreMenuItemClickListener);
            popupMenu.show();
        }
    };

    /**
     * 更多菜单项点击
     */
    public final PopupMenu.OnMenuItemClickListener moreMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            final MovieListActivity menuActivity = MovieListActivity.this;
            switch (itemId) {
                // 右旋转
                case 2131296492:
                    Logger.info("now is rotate right");
                    // Rotation adds plus or minus 90 to each selected item's stored angle; the
                    // angle is only rounded when the selection is confirmed.
                    menuActivity.rotateSelectedMovies(90);
                    break;
                // 左旋转
                case 2131296491:
                    Logger.info("now is rotate left");
                    menuActivity.rotateSelectedMovies(-90);
                    break;

                // 设置
                case 2131296494:
                    Intent intent = new Intent(menuActivity, SettingActivity.class);
                    menuActivity.startActivity(intent);
                    break;

                // 返回首页
                case 2131296493:
                    final MovieListPagerAdapter pagerAdapter = menuActivity.pagerAdapter;
                    final ViewPager viewPager = menuActivity.viewPager;
                    MovieListFragment movieFragment = pagerAdapter.getMovieFragment(viewPager, viewPager.getCurrentItem());
                    // With nothing selected the top screen opens at once; otherwise the user must
                    // confirm through MovieListTopScreenDialogListener.
                    if (CollectionUtils.isEmpty(movieFragment.getSelectedNames())) {
                        // 未选择动画
                        Intent topIntent = new Intent(menuActivity, TopScreenActivity.class);
                        topIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        menuActivity.startActivity(topIntent);
                        menuActivity.finish();
                        break;
                    }
                    // 选择了动画，先确认
                    new AlertDialog.Builder(menuActivity)
                            .setMessage(2131820679)
                            .setPositiveButton(2131820600,
                                    new MovieListTopScreenDialogListener(menuActivity))
                            .setNegativeButton(2131820590, null)
                            .show();
                    break;
            }
            // Returns true for every item, including ids not handled by the switch.
            return true;
        }
    };

    /**
     * 选择完成按钮点击：预览所选动画
     */
    public final View.OnClickListener selectDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MovieListActivity activity = MovieListActivity.this;
            final MovieListPagerAdapter pagerAdapter = activity.pagerAdapter;
            final ViewPager viewPager = activity.viewPager;
            // Only the page currently shown is read; onPageSelected clears the other page's
            // selection.
            MovieListFragment movieFragment = pagerAdapter.getMovieFragment(viewPager, viewPager.getCurrentItem());

            // 按选择顺序获取所选动画：<名字、旋转角度、默认方向角度>
            AlbumAdapter adapter = movieFragment.adapter;
            ArrayList<NamedRange> selectionList;
            if (adapter != null) {
                // Keyed by selection order, so values come out in the order the user picked them;
                // an item with a repeated order replaces the earlier one.
                TreeMap<Integer, NamedRange> selectedByIndex = new TreeMap<>();
                for (Object o : adapter.items) {
                    if (o instanceof VideoItem) {
                        VideoItem videoItem = (VideoItem) o;
                        if (videoItem.selectionOrder != -1) {
                            // Items whose content cannot be opened are left out of the selection.
                            int fd = StorageUtils.openFd(videoItem.getContentUri());
                            if (fd < 0) {
                                continue;
                            }
                            // 旋转角度取整到最近的 90 度
                            int degree = Math.round(videoItem.progress);
                            int remainder = degree % 90;
                            if (remainder != 0) {
                                if (Math.abs(remainder) < 45) {
                                    if (remainder < 0) {
                                        degree += Math.abs(remainder);
                                    } else {
                                        degree -= remainder;
                                    }
                                } else {
                                    if (remainder < 0) {
                                        remainder += 90;
                                    } else {
                                        remainder = 90 - remainder;
                                    }
                                    if (degree >= 0) {
                                        degree += remainder;
                                    } else {
                                        degree -= remainder;
                                    }
                                }
                            }
                            // 换算为 0/90/180/270
                            int rotation;
                            // Java's remainder keeps the sign, so negatives map to their positive
                            // twin: -270 gives 90, -90 gives 270, and 450 gives 90; multiples of
                            // 360 give 0.
                            switch (degree % 360) {
                                case -270:
                                case 90:
                                    rotation = 90;
                                    break;
                                case -180:
                                case 180:
                                    rotation = 180;
                                    break;
                                case -90:
                                case 270:
                                    rotation = 270;
                                    break;
                                default:
                                    rotation = 0;
                                    break;
                            }
                            // Each entry stores the title, the rounded rotation and the file's
                            // default orientation.
                            int defaultOrientationDegree = GyroData.getDefaultOrientationDegree(fd);
                            selectedByIndex.put(videoItem.selectionOrder,
                                    new NamedRange(videoItem.title, rotation, defaultOrientationDegree));
                        }
                    }
                }
                selectionList = new ArrayList<>(selectedByIndex.values());
            } else {
                selectionList = null;
            }

            // 选项清单不为空
            boolean selectionNotEmpty = !CollectionUtils.isEmpty(selectionList);

            // 检查存储空间
            boolean isStorageSufficient = true;
            if (selectionNotEmpty) {
                // Sums the sizes of the selected files, read with each name used as a file path.
                long totalSize = 0L; // 存储必须的空间
                for (NamedRange namedRange : selectionList) {
                    if (namedRange.uri == null) {
                        // 当媒体uri为空时，重新获取uri
                        namedRange.uri = MediaStoreHelper.getMediaUri(namedRange.name, false);
                    }
                    // Without a media URI the loop stops, so items after this one are not added to
                    // the total.
                    if (namedRange.uri == null) {
                        // 媒体uri为空时，直接退出循环
                        break;
                    }
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    // A file counts only if the extractor opens it and finds at least one track;
                    // an unreadable file is logged and skipped.
                    try {
                        // 设置媒体数据源
                        mediaExtractor.setDataSource(activity, namedRange.uri, null);
                        // 有轨道时累加文件大小
                        if (mediaExtractor.getTrackCount() > 0) {
                            totalSize += new File(namedRange.name).length();
                        }
                    } catch (IOException e) {
                        // 动画无法读取
                        Logger.warn("IOException detected.");
                    }
                }
                // 存储空间不足
                if (totalSize > AppCleaner.getAvailableSpace()) {
                    isStorageSufficient = false;
                    // 弹窗提示用户存储空间不足
                    float space = (float) (totalSize - AppCleaner.getAvailableSpace());
                    // The "XX" placeholder becomes a %5.2f pattern; a shortfall of 1,500,000,000
                    // bytes displays as " 1.50".
                    String msg = String.format(activity.getString(2131820638).replace("XX", "%5.2f"), new Object[]{(space / 1000.0f) / 1000.0f / 1000.0f});
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(msg);
                    builder.setNegativeButton(2131820592, new MovieListDialogListener(activity));
                    AlertDialog create = builder.create();
                    // Stored so onPause can dismiss it if the user leaves while it is showing.
                    activity.storageDialog = create;
                    create.show();
                }
            }

            // 存储空间不足或未选择动画时不继续
            if (!isStorageSufficient || !selectionNotEmpty) return;

            if (activity.addMovieMode) { // 新增动画模式：结果返回给调用方
                // In add mode every item must match the orientation the caller passed in the
                // "is_portrait" extra.
                if (isAllOrientationMatch(selectionList,
                        activity.getIntent().getBooleanExtra("is_portrait", false))) {
                    Context applicationContext = activity.getApplicationContext();
                    Intent intent = new Intent(applicationContext, PreviewActivity.class);
                    intent.putParcelableArrayListExtra("select_items", new ArrayList<>(selectionList));
                    // The selection goes back to the caller as "select_items" with RESULT_OK.
                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                } else {
                    // 提示动画方向不一致
                    new AlertDialog.Builder(activity)
                            .setMessage(2131820683)
                            .setPositiveButton(2131820592, null).show();

                    // 恢复按钮的选中状态
                    activity.selectToggle.setChecked(!activity.selectToggle.isChecked());
                }
            } else {
                boolean isOrientationMatched = true;

                // A single video needs no check; with more, the first selected video sets the
                // orientation the rest must match.
                if (!selectionList.isEmpty() && selectionList.size() != 1) { // 一个动画以上
                    NamedRange firstItem = selectionList.get(0);
                    int videoFd = StorageUtils.openFdForPath(firstItem.name);
                    // An unreadable first file counts as a mismatch.
                    if (videoFd < 0) {
                        isOrientationMatched = false;
                    } else {
                        // 以第一个动画的方向为准
                        final int firstVideoDegree = firstItem.width
                                + GyroData.getDefaultOrientationDegree(videoFd);
                        boolean portrait = FragmentTransactions.isPortraitDegree(FragmentTransactions.normalizeDegree(firstVideoDegree));
                        isOrientationMatched =
                                isAllOrientationMatch(selectionList, portrait);
                    }
                }
                if (isOrientationMatched) {
                    Context context = activity.getApplicationContext();
                    Intent intent = new Intent(context, PreviewActivity.class);
                    intent.putParcelableArrayListExtra("select_items",
                            new ArrayList<>(selectionList));
                    // The selection is cleared and the toggle reset before the preview opens with
                    // request code 0.
                    movieFragment.clearSelection();
                    activity.onSelectionModeChanged(false);
                    // 动画预览界面
                    activity.startActivityForResult(intent, 0);
                    return;
                }
                // 提示动画方向不一致
                new AlertDialog.Builder(activity)
                        .setMessage(2131820683)
                        .setPositiveButton(2131820592, null).show();

                // 恢复按钮的选中状态
                activity.selectToggle.setChecked(true ^ activity.selectToggle.isChecked());
            }
        }
    };

    /**
     * 分页监听
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            final MovieListActivity scrollActivity = MovieListActivity.this;
            // Switching pages clears the selection on the page being left and turns the toggle
            // off.
            MovieListFragment inactiveFragment = scrollActivity.pagerAdapter
                    .getMovieFragment(scrollActivity.viewPager, position == 0 ? 1 : 0);
            inactiveFragment.clearSelection();
            scrollActivity.onSelectionModeChanged(false);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * 旋转所选视频
     * @param degree
     */
    public final void rotateSelectedMovies(int degree) {
        final MovieListPagerAdapter activityPagerAdapter = pagerAdapter;
        final ViewPager activityViewPager = viewPager;
        MovieListFragment albumFragment =
                activityPagerAdapter.getMovieFragment(activityViewPager, activityViewPager.getCurrentItem());
        ArrayList<String> selectedNames = albumFragment.getSelectedNames();

        // Every item in every album whose title is selected has its angle changed, so equal titles
        // in several albums all rotate.
        for (Map.Entry<String, List<VideoItem>> entry : albumFragment.albumsByName.entrySet()) {
            for (VideoItem videoItem : entry.getValue()) {
                if (selectedNames.contains(videoItem.title)) {
                    // Angles accumulate without wrapping; three right rotations give 270 and four
                    // give 360, which the selection-done rounding maps to 0.
                    videoItem.progress += (float) degree;
                }
            }
        }
        albumFragment.updateEmptyView();
    }

    /**
     * 刷新所有页面
     */
    public final void refreshPages() {
        final MovieListPagerAdapter pagerAdapter = this.pagerAdapter;
        final ViewPager viewPager = this.viewPager;
        for (int i = 0; i < 2; i++) {
            // Both pages are updated, so the pager adapter must already exist.
            pagerAdapter.getMovieFragment(viewPager, i).updateEmptyView();
        }
    }
}
