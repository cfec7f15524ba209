/*
 * Sealed set of onTheFly processing states, each carrying a message whose default text can be
 * overridden; every status is a separate class instance.
 */
package unnamed

// NOTE:
// DownloadStatus 는 onTheFly 처리 단계별 상태와 메시지다.
sealed class DownloadStatus(
    val message: String
) {
    class Started(message: String = "onTheFly Start") : DownloadStatus(message)
    class ProcessingProgress(message: String = "onTheFly File processing...") : DownloadStatus(message)
    class Processing(message: String = "onTheFly File processing") : DownloadStatus(message)
    class ReloadCompleted(message: String = "onTheFly Reload Screen Completed") :
        DownloadStatus(message)
}
