package unnamed

import android.content.Context
import android.content.Intent

// NOTE:
// EzKeypadViewListener 는 간편인증 키패드 뷰가 Navigator 로 알리는 것을 이름 있는 콜백으로 받는다.
interface EzKeypadViewListener : Navigator {
    fun onContextReady(mainView: Context)

    fun onResult(key: String?, value: String?)

    fun onStatus(status: Int)

    fun onIntent(actView: Context, intent: Intent?)

    override fun openScreen(from: Context) = onContextReady(from)

    override fun launchIntent(from: Context, intent: Intent?) = onIntent(from, intent)

    override fun setDisplayLevel(level: Int) = onStatus(level)

    override fun trackEvent(screen: String?, event: String?) = onResult(screen, event)
}
