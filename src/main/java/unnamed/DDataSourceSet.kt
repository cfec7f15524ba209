package unnamed

import android.content.Context

// NOTE:
// DDataSourceSet 는 앱이 쓰는 데이터 저장소 묶음이다 (화면 모드 저장소, 다운로더).
class DDataSourceSet(context: Context) : DownloadHub(context) {
    val screenModeStore: ScreenModeStore
        get() = screenModeStore()

    val downloader: Downloader
        get() = downloader()
}
