@file:JvmName("DownloadStoreKt")

package com.garvefen.kankan.core.download

import java.io.File

/** 某任务的工作目录：`filesDir/downloads/<taskId>`。 */
fun downloadTaskDir(filesDir: File, taskId: String): File = File(File(filesDir, DownloadStore.ROOT_DIR), taskId)

/** 把文件路径转成相对 filesDir 的路径，统一使用 `/` 分隔符。 */
fun relativeToFiles(filesDir: File, target: File): String = target.relativeTo(filesDir).invariantSeparatorsPath
