/*
 * Keeps offline downloads in a foreground service and shows their notifications, while
 * DownloadRepository does the downloading itself. onCreate first posts a minimal foreground
 * notification, then collects repo.tasks, and every emitted list goes to onTasksChanged. That
 * method either refreshes the progress notification or posts a separate result notification and
 * stops the service. Notification buttons are PendingIntents that start this same service with an
 * action string, which onStartCommand routes to pauseAll, resumeAll, cancelAll or dismissal of the
 * result notification. The foregroundStarted flag is shared by these paths so that startForeground
 * is only attempted again after an earlier call failed or the service left the foreground.
 */
package com.garvefen.kankan.core.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 离线下载前台服务：
 *
 * - 有活跃任务时常驻前台进度通知；
 * - 通知上注册 [ACTION_PAUSE_ALL] / [ACTION_RESUME_ALL] / [ACTION_CANCEL_ALL] / [ACTION_CLEAR] 四个动作，
 *   方便用户在状态栏下拉时直接控制；
 * - 没有活跃任务时发出结果通知并自停。
 *
 * 下载本身由 [DownloadRepository] 执行，Service 只负责生命周期和通知。
 */
class DownloadService : Service() {

    /**
     * Main.immediate runs onTasksChanged on the main thread, as the lifecycle callbacks are, so
     * foregroundStarted is only touched from one thread; SupervisorJob keeps a failing child from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var collectJob: Job? = null
    /**
     * True only after a startForeground call returned without throwing; cleared by stopSelfSafely
     * and onDestroy.
     */
    private var foregroundStarted = false

    companion object {
        private const val TAG = "DownloadService"
        private const val CHANNEL_ID = "xjk_download"
        /**
         * Progress and result notifications use separate IDs, so posting the result does not
         * replace the foreground notification and is not removed along with it.
         */
        private const val NOTIFICATION_ID = 0x1001
        private const val FINAL_NOTIFICATION_ID = 0x1002
        private const val OPEN_CODE = 0x2101
        private const val ACTION_PAUSE_CODE = 0x2102
        private const val ACTION_RESUME_CODE = 0x2103
        private const val ACTION_CANCEL_CODE = 0x2104
        private const val ACTION_CLEAR_CODE = 0x2105

        const val ACTION_PAUSE_ALL = "com.garvefen.kankan.download.PAUSE_ALL"
        const val ACTION_RESUME_ALL = "com.garvefen.kankan.download.RESUME_ALL"
        const val ACTION_CANCEL_ALL = "com.garvefen.kankan.download.CANCEL_ALL"
        const val ACTION_CLEAR = "com.garvefen.kankan.download.CLEAR"

        /**
         * Uses the application context so the caller is not retained; startForegroundService
         * obliges the service to call startForeground promptly, which onCreate does before
         * anything else.
         */
        fun start(context: Context) {
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, DownloadService::class.java)
            try {
                ContextCompat.startForegroundService(appCtx, intent)
            } catch (t: Throwable) {
                // 启动失败不抛出，仅记录日志
                Log.w(TAG, "无法启动下载服务（可能处于后台限制）", t)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before the first notification is posted on API 26 and later.
        createChannel()
        // 先同步发一个最小前台通知，收集到 tasks 状态后再 notify 更新内容。
        startForegroundCompat(buildProgressNotification(emptyList()))
        // The repository is looked up inside the coroutine; when none is installed the service
        // stops at once instead of collecting.
        collectJob = scope.launch {
            val repo = DownloadRuntime.repository()
            if (repo == null) {
                stopSelfSafely()
                return@launch
            }
            // onTasksChanged does not suspend, so collectLatest cannot cut a list's handling short
            // and each list is processed in full.
            repo.tasks.collectLatest { tasks -> onTasksChanged(tasks) }
        }
    }

    /**
     * Every start lands here, whether from start() or a notification button; a null intent, as
     * after a sticky restart, runs no action and only reaches the foreground check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val repo = DownloadRuntime.repository()
        if (repo == null) {
            stopSelfSafely()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_PAUSE_ALL -> repo.pauseAll()
            ACTION_RESUME_ALL -> repo.resumeAll()
            ACTION_CANCEL_ALL -> repo.cancelAll()
            // Clear only dismisses the result notification; no task is changed.
            ACTION_CLEAR -> notificationManager().cancel(FINAL_NOTIFICATION_ID)
        }
        // 尚未进入前台时补发一次进度通知。
        if (!foregroundStarted) {
            startForegroundCompat(buildProgressNotification(repo.tasks.value))
        }
        // START_STICKY asks the system to recreate the service after its process is killed;
        // onCreate then reads the repository again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops task collection so onTasksChanged cannot run after the service is destroyed.
        collectJob?.cancel()
        scope.cancel()
        foregroundStarted = false
        super.onDestroy()
    }

    private fun onTasksChanged(tasks: List<DownloadTask>) {
        val active = tasks.filter { it.isActive }
        if (active.isNotEmpty()) {
            // 任一活跃 → 刷新进度通知，保持前台
            val notification = buildProgressNotification(tasks)
            if (!foregroundStarted) {
                startForegroundCompat(notification)
            } else {
                try {
                    notificationManager().notify(NOTIFICATION_ID, notification)
                } catch (_: Throwable) {
                    // 通知发送失败时静默忽略
                }
            }
        } else {
            // 全部已暂停 / 完成 / 失败：弹一次性的"最后通知"展示结果，然后停止前台。
            // 没有任何任务时直接收尾。
            if (tasks.isEmpty()) {
                // An empty list posts no result notification; the service simply leaves the
                // foreground and stops.
                stopSelfSafely()
                return
            }
            // Example: COMPLETED A, FAILED B and PAUSED C give pausedAny true, completedCount 1,
            // failedCount 1 and lastTitle A, so the title is 下载完成 and the body is "A · 已完成 1 个 ·
            // 失败 1 个 · 点继续恢复".
            val pausedAny = tasks.any { it.status == DownloadStatus.PAUSED }
            val successful = tasks.filter { it.status == DownloadStatus.COMPLETED }
            val failedCount = tasks.count { it.status == DownloadStatus.FAILED }
            // Prefers the last completed task's title; with no completions it falls back to the
            // first paused task, else an empty string that buildFinalNotification skips as blank.
            val lastTitle = successful.lastOrNull()?.displayTitle ?: pausedTitle(tasks)
            val notification = buildFinalNotification(
                pausedAny = pausedAny,
                completedCount = successful.size,
                failedCount = failedCount,
                lastTitle = lastTitle
            )
            try {
                notificationManager().notify(FINAL_NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
                // 通知发送失败时静默忽略
            }
            // stopSelfSafely removes only the notification with NOTIFICATION_ID, so the result
            // posted under FINAL_NOTIFICATION_ID stays visible.
            stopSelfSafely()
        }
    }

    private fun pausedTitle(tasks: List<DownloadTask>): String {
        return tasks.firstOrNull { it.status == DownloadStatus.PAUSED }?.displayTitle.orEmpty()
    }

    private fun buildProgressNotification(tasks: List<DownloadTask>): Notification {
        val active = tasks.filter { it.isActive }
        // Shows the first RUNNING task, or the first active task with another status when none is
        // running.
        val running = active.firstOrNull { it.status == DownloadStatus.RUNNING } ?: active.firstOrNull()
        val pausedCount = tasks.count { it.status == DownloadStatus.PAUSED }

        val title = when {
            active.isNotEmpty() -> "正在下载 ${active.size} 个任务"
            pausedCount > 0 -> "下载已暂停"
            else -> "离线下载"
        }
        val subtitle = running?.let { t ->
            "${t.displayTitle} · ${t.statusText}"
        } ?: if (pausedCount > 0) "$pausedCount 个任务已暂停，点继续恢复" else "等待任务"

        // An empty active list gives 0 and never divides by zero.
        val progress: Int = if (active.isEmpty()) {
            0
        } else {
            // Progress is scaled by 100, so it is read as a fraction: 0.25 and 0.75 average to 0.5
            // and show as 50; coerceIn clamps anything outside 0..100.
            val avg = active.sumOf { it.progress.toDouble() } / active.size
            (avg * 100).toInt().coerceIn(0, 100)
        }
        // 任一活跃任务大小未知时显示不确定进度
        val indeterminate: Boolean = active.any { it.totalBytes <= 0 && it.totalSegments <= 0 }

        // Ongoing, silent and alert-once, so the refresh on every task emission does not alert the
        // user again.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, progress, indeterminate)
            .setContentIntent(openAppPendingIntent())

        // With nothing active and at least one task paused, the buttons are resume and cancel; the
        // empty-list placeholder from onCreate gets none.
        when {
            active.isNotEmpty() -> {
                // 下载中提供「暂停 / 取消」两个动作。
                builder.addAction(0, "全部暂停",
                    actionIntent(ACTION_PAUSE_ALL, ACTION_PAUSE_CODE))
                builder.addAction(0, "全部取消",
                    actionIntent(ACTION_CANCEL_ALL, ACTION_CANCEL_CODE))
            }
            pausedCount > 0 -> {
                builder.addAction(0, "全部继续",
                    actionIntent(ACTION_RESUME_ALL, ACTION_RESUME_CODE))
                builder.addAction(0, "全部取消",
                    actionIntent(ACTION_CANCEL_ALL, ACTION_CANCEL_CODE))
            }
            else -> {
                // 等待任务：不挂任何动作按钮。
            }
        }

        return builder.build()
    }

    /**
     * 任务全部结束的最终通知：
     * - 有完成的任务：标题为「下载完成」，正文列出最后完成的任务与数量；
     * - 有暂停的任务：提供「全部继续」入口；
     * - 有完成 / 失败 / 暂停的任务：提供「清除」入口。
     */
    private fun buildFinalNotification(
        pausedAny: Boolean,
        completedCount: Int,
        failedCount: Int,
        lastTitle: String
    ): Notification {
        // Completion outranks pause and failure, so a mix with one completed task is still titled
        // 下载完成.
        val title = when {
            completedCount > 0 -> "下载完成"
            pausedAny -> "下载已暂停"
            failedCount > 0 -> "下载失败"
            else -> "离线下载"
        }
        val body = buildString {
            if (lastTitle.isNotBlank()) append(lastTitle)
            if (completedCount > 0) {
                if (isNotEmpty()) append(" · ")
                append("已完成 $completedCount 个")
            }
            if (failedCount > 0) {
                if (isNotEmpty()) append(" · ")
                append("失败 $failedCount 个")
            }
            if (pausedAny) {
                if (isNotEmpty()) append(" · ")
                append("点继续恢复")
            }
        }.ifBlank { "打开应用查看下载列表" }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(openAppPendingIntent())

        if (pausedAny) {
            builder.addAction(0, "全部继续",
                actionIntent(ACTION_RESUME_ALL, ACTION_RESUME_CODE))
        }
        // 清除 removes this notification only; the tasks and their files stay.
        if (completedCount > 0 || failedCount > 0 || pausedAny) {
            builder.addAction(0, "清除",
                actionIntent(ACTION_CLEAR, ACTION_CLEAR_CODE))
        }
        return builder.build()
    }

    private fun openAppPendingIntent(): PendingIntent? {
        // Returns null when the package has no launch activity, and the builders then set no
        // content intent.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return PendingIntent.getActivity(this, OPEN_CODE, launch, pendingFlags())
    }

    private fun actionIntent(action: String, requestCode: Int): PendingIntent {
        // Buttons target this service explicitly, so a tap is delivered to onStartCommand,
        // creating the service first if it had stopped.
        val intent = Intent(this, DownloadService::class.java).setAction(action)
        return PendingIntent.getService(this, requestCode, intent, pendingFlags())
    }

    private fun pendingFlags(): Int {
        // FLAG_IMMUTABLE sets the mutability that Android 12 and later require;
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that already exists.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    private fun createChannel() {
        // NotificationChannel 自 API 26 才存在；已存在时不重复创建。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val existing = notificationManager().getNotificationChannel(CHANNEL_ID)
        if (existing != null) return
        // IMPORTANCE_LOW keeps the channel from making sound; getNotificationChannel returning
        // non-null means it was created earlier, so settings the user changed are kept.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "离线下载",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "显示下载进度，可暂停 / 继续 / 取消"
            setShowBadge(false)
        }
        notificationManager().createNotificationChannel(channel)
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(NotificationManager::class.java)!!

    /**
     * 把 `startForeground` 包成单点入口：
     * - API 29 以下：直接 [Service.startForeground]；
     * - API 29+：通过 [ServiceCompat.startForeground] 声明 dataSync 类型。
     */
    private fun startForegroundCompat(notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // Set only after success, so when a call throws the flag stays false and the next
            // onStartCommand or onTasksChanged tries startForeground again.
            foregroundStarted = true
        } catch (t: Throwable) {
            // 启动失败不抛出，仅记录日志。
            Log.w(TAG, "启动下载前台服务失败", t)
        }
    }

    private fun stopSelfSafely() {
        try {
            // STOP_FOREGROUND_REMOVE also takes the progress notification off the shade.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
            // 退出前台失败时忽略，继续停止服务
        }
        foregroundStarted = false
        // stopSelf without a startId stops the service even with starts still pending; a later
        // start() or button tap creates a new instance.
        stopSelf()
    }
}
