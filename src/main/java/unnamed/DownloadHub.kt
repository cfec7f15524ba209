package unnamed

import android.content.Context

// NOTE:
// DownloadHub 는 화면 모드 저장소와 다운로더를 함께 들고 있는 진입점이다.

open class DownloadHub(context: Context) {

    /**
     * Built eagerly with enabled true, so the saved mode is read at construction.
     */
    private val screenModeStore = ScreenModeStore(context, true)
    /**
     * Created on first call to downloader(), not with the hub.
     */
    private val downloader by lazy {
        Downloader(context)
    }

    /** 화면 모드 저장소. */
    fun screenModeStore(): ScreenModeStore = screenModeStore

    /** 처음 사용할 때 생성되는 다운로더. */
    fun downloader(): Downloader = downloader
}
