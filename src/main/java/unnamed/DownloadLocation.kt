package unnamed

// NOTE:
// DownloadLocation 는 다운로드 파일의 저장 위치다.
sealed class DownloadLocation {
    object FilesLocation : DownloadLocation()
    object CacheLocation : DownloadLocation() {
        val CACHE: DownloadLocation get() = this
    }
    /**
     * Uses MediaStore on Android 10 and later, and a direct file before that.
     */
    object PublicDownloadsLocation : DownloadLocation() {
        val DOWNLOADS: DownloadLocation get() = this
    }
}
