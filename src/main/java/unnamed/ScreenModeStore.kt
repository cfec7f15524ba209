package unnamed

import android.content.Context
import com.obvatro.common.utils.DGlobalDataUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

// NOTE:
// ScreenModeStore 는 화면 모드(easy/normal)를 환경설정에 저장하고 상태로 노출한다.
public class ScreenModeStore(
    public val context: Context,
    public val enabled: Boolean
) {
    /**
     * Reads the saved mode only when enabled; otherwise it starts and stays normal.
     */
    private val mutableState = MutableStateFlow(
        GlobalDataModel(if (enabled) isEasyModeSaved() else false)
    )

    public val state: Flow<GlobalDataModel> = mutableState

    // The setter hands on to setEasyMode, whose JVM name it would otherwise take.
    @set:JvmName("assignEasyMode")
    public var isEasyMode: Boolean
        get() = if (enabled) mutableState.value.isEasyMode else false
        set(value) = setEasyMode(value)

    public fun setEasyMode(enabled: Boolean) {
        // When disabled, nothing is saved or emitted.
        if (this.enabled) {
            val screenMode = if(enabled) "easy" else "normal"
            // Saved before the state changes, so collectors never see an unsaved mode.
            DGlobalDataUtil.setPreferenceString(context, "screenMode", screenMode)
            mutableState.value = mutableState.value.copy(enabled)
        }
    }

    /**
     * Any stored value other than "easy" means normal mode.
     */
    private fun isEasyModeSaved(): Boolean = DGlobalDataUtil.getPreferenceString(context, "screenMode") == "easy"
}
