/*
 * Holds the process-wide download repository; DownloadService stops itself when install has not
 * run before it reads one.
 */
package com.garvefen.kankan.core.download

/**
 * 进程级的下载仓库句柄：由 [install] 注入，供 [DownloadService] 读取。
 */
object DownloadRuntime {
    @Volatile
    private var repository: DownloadRepository? = null

    fun install(repository: DownloadRepository) {
        this.repository = repository
    }

    fun repository(): DownloadRepository? = repository
}
