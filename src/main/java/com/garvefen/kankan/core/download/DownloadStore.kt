/*
 * Keeps download tasks in memory and on disk. The constructor loads the file, repairs interrupted
 * tasks and publishes the result. Each update runs its transform under the mutex, then publishes
 * the result and optionally writes it. Flush rewrites the current list. Readers take the StateFlow
 * value without locking. Read and write failures are only logged, so the in-memory list can differ
 * from the file.
 */
package com.garvefen.kankan.core.download

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 下载任务持久化存储：单一 JSON 文件
 * `files/downloads/tasks.json`，[MutableStateFlow] 作为内存镜像。写入经 [mutex] 串行化，
 * 避免并发写互相覆盖。
 *
 * 应用启动时把所有 [DownloadStatus.RUNNING] 和 [DownloadStatus.QUEUED] 任务复位为
 * [DownloadStatus.PAUSED]——进程被杀时这些任务其实已停止，停在 PAUSED 不会自动开跑。
 */
class DownloadStore(context: Context, private val json: Json) {

  private val root = File(context.applicationContext.filesDir, ROOT_DIR)
  private val file = File(root, TASKS_FILE)
  /**
   * Guards only update and flush; the constructor writes without it, since the store cannot yet be
   * reached by other callers.
   */
  private val mutex = Mutex()

  private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
  val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

  init {
    root.mkdirs()
    val persisted = read()
    val repaired = persisted.map { task ->
      if (task.status == DownloadStatus.RUNNING || task.status == DownloadStatus.QUEUED) {
        // 进程被杀时正在跑/排队的任务，启动后复位为 PAUSED，并刷新更新时间。
        task.copy(status = DownloadStatus.PAUSED, updatedAt = System.currentTimeMillis())
      } else {
        task
      }
    }
    _tasks.value = repaired
    // 仅当有任务被复位时才写回，避免无谓 IO。
    if (repaired != persisted) writeTasks(repaired)
  }

  /** 同步快照。 */
  fun snapshot(): List<DownloadTask> = _tasks.value

  /** 根据 id 查找任务。 */
  fun task(id: String): DownloadTask? = _tasks.value.find { it.id == id }

  /**
   * 原子地把当前列表经 [transform] 映射为新列表，写回内存，[persist] 为真时落盘。返回新列表。
   * 写入串行化：并发的多次 update 不会丢失彼此的改动。
   */
  suspend fun update(persist: Boolean = true, transform: (List<DownloadTask>) -> List<DownloadTask>): List<DownloadTask> =
    withContext(Dispatchers.IO) {
      mutex.withLock {
        // Runs while holding the lock, so a slow transform delays every other update and flush.
        val next = transform(_tasks.value)
        _tasks.value = next
        // With persist = false the change lives only in memory until a later persisting update or
        // a flush writes it.
        if (persist) writeTasks(next)
        next
      }
    }

  /** 强制落盘当前内存。 */
  suspend fun flush() = withContext(Dispatchers.IO) {
    mutex.withLock { writeTasks(_tasks.value) }
  }

  private fun read(): List<DownloadTask> {
    if (!file.exists()) return emptyList()
    return runCatching {
      json.decodeFromString(ListSerializer(DownloadTask.serializer()), file.readText())
    }.onFailure {
      Log.w(TAG, "下载任务文件解析失败，已备份为 .corrupt", it)
      // Moving the unreadable file aside keeps it from being overwritten by the next write.
      runCatching { file.renameTo(File(file.parentFile, "$TASKS_FILE.corrupt")) }
    }.getOrDefault(emptyList())
  }

  private fun writeTasks(tasks: List<DownloadTask>) {
    runCatching {
      root.mkdirs()
      val payload = json.encodeToString(ListSerializer(DownloadTask.serializer()), tasks)
      val temp = File(root, "$TASKS_FILE.tmp")
      temp.writeText(payload)
      // Writing a temp file first means a crash mid-write leaves the old tasks.json intact; if the
      // rename fails, the payload is written directly and the temp file removed.
      if (!temp.renameTo(file)) {
        file.writeText(payload)
        temp.delete()
      }
    }.onFailure { Log.w(TAG, "下载任务写入失败", it) }
  }

  companion object {
    const val ROOT_DIR = "downloads"
    const val TASKS_FILE = "tasks.json"
    private const val TAG = "DownloadStore"
  }
}
