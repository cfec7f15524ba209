package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DSelectAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.manager.DResourceManager
import kotlin.Unit
import org.json.JSONArray
import org.json.JSONException

open class DSelect : DBaseViewGroupComponent(), DCommonLayoutProtocol, DCommonTextProtocol {

    companion object {
        // 애니메이션 기본 지속시간 (ms)
        private const val DEFAULT_ANIMATION_DURATION = 250
    }

    // Layout 관련 참조
    private var componentOperator: BaseCompOperator? = null
    private var mAttributes: DSelectAttributes? = null
    var linear: DSelectLinearLayout? = null
    private lateinit var hintText: DLabel

    // 목록 팝업
    protected var popupWindow: PopupWindow? = null
    /**
     * -1 means no option is selected.
     */
    var selectedIndex: Int = -1
    var optionGroupPosition = -1
    var optionFrameLayoutHeight = 0
    /**
     * -1 means no group is selected. Both indexes are reported together by getGroupSelectIndexD.
     */
    private var groupSelectedIndex: Int = -1
    var groupFrameLayoutHeight: Int = 0
    var comboBoxImageStatus: StateListDrawable =
        StateListDrawable()

    override val childComponents = arrayListOf<DCommonCompProtocol>()

    // 그룹 UI 관련 변수들
    var groupImageViewList = arrayListOf<ImageView>()
    var groupImageDrawableList = arrayListOf<Drawable>()

    var comboBoxOpenDrawable: Drawable? = null

    /**
     * 애니메이션 지속시간 (밀리초)
     */
    var duration: Int = DEFAULT_ANIMATION_DURATION

    private var mOnConfigChangeListener: (() -> Unit)? = null

    /**
     * Attributes are created on first access, so callers never receive null.
     */
    override fun attrs(): DSelectAttributes {
        // mAttributes가 null일 경우 기본값을 생성해 보관
        if (mAttributes == null) {
            mAttributes = DSelectAttributes()
        }
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        // The operator is created lazily on first use, like the attributes.
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    fun closeListD() {
        dismiss()
    }

    fun getAutofitD(): Boolean {
        return attrs().autoFit;
    }

    /**
     * 배경 색상 적용
     * @param canvas Canvas
     * @param radius Float
     * @param _boundsF RectF
     * @return Unit
     */
    fun drawBackgroundColor(canvas: Canvas, radius: Float, _boundsF: RectF) {
        Util.drawBackgroundColor(attrs(), canvas, radius, _boundsF)
    }


    /**
     * 배경 이미지 적용
     * @param imgPath String
     * @return Drawable
     */
    fun drawableImage(imgPath: String, attrs: DBaseAttributes): Drawable {
        val drawable = DResourceManager.getImageResource(imgPath, attrs.bgNinePatch)
        var bgNinePatchDrawable: NinePatchDrawable? = null
        var bgBitmapShader: BitmapShader? = null
        var bgBitmapWidth = 0f
        var bgBitmapHeight = 0f
        // If the resource is neither a bitmap nor a nine-patch, no image is drawn and only the
        // border below is painted.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (bitmap != null) {
                bgBitmapShader = BitmapShader(
                    bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
                )
                // The source size goes along with the shader so drawBackgroundImage gets the
                // bitmap's own dimensions, not the view bounds.
                bgBitmapWidth = bitmap.width.toFloat()
                bgBitmapHeight = bitmap.height.toFloat()
            }
        } else if (drawable is NinePatchDrawable) {
            bgNinePatchDrawable = drawable
        }
        // Image and nine-patch are resolved once here; only the border radius is re-read from
        // attrs on each draw, so radius changes show on the next redraw without rebuilding this
        // drawable.
        return object : Drawable() {
            override fun draw(canvas: Canvas) {
                val radius = Util.convertDValueXVRToPx(context, this@DSelect.attrs().borderRadius)
                val rect = RectF(
                    bounds.left.toFloat(),
                    bounds.top.toFloat(),
                    bounds.right.toFloat(),
                    bounds.bottom.toFloat()
                )
                // Captured values are copied into vals so each is read once per draw and the null
                // checks below hold for their uses.
                val shader = bgBitmapShader
                val bitmapWidth = bgBitmapWidth
                val bitmapHeight = bgBitmapHeight
                val ninePatchDrawable = bgNinePatchDrawable
                if (shader != null) {
                    drawBackgroundImage(canvas, radius, rect, shader, bitmapWidth, bitmapHeight)
                } else if (ninePatchDrawable != null) {
                    // Bounds are reassigned on every draw because the view can be resized after
                    // this drawable is created.
                    ninePatchDrawable.bounds = bounds
                    drawBackgroundNinePatch(canvas, ninePatchDrawable)
                }
                // The border is drawn last so it sits on top of the image or nine-patch.
                drawBorder(canvas, radius, rect)
            }

            /**
             * Alpha and color filters are ignored, and the drawable always reports itself as
             * opaque.
             */
            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(filter: ColorFilter?) {}
            override fun getOpacity(): Int {
                return PixelFormat.OPAQUE
            }
        }
    }

    /**
     * 배경 투명도
     * @return String
     */
    fun getBgOpacityD(): String {
        // The opacity float is returned as its string form.
        return attrs().bgOpacity.toString();
    }

    /**
     * 속성
     * @return DBaseAttributes
     */
    override fun getAttributesD(): DBaseAttributes {
        return attrs();
    }

    /**
     * 지정색
     * @return String
     */
    override fun getColorD(): String = hintText.getColorD();
    fun getDisableTextColorD(): String {
        // Returns an empty string when no disabled text color is set.
        return attrs().disableTextColor?.let { Util.convertRGBIntToRGBString(it) } ?: ""
    }

    /**
     * 버튼콤보 활용
     * @return Boolean
     */
    fun getEnableButtonComboD(): Boolean {
        return attrs().enableButtonCombo
    }

    /**
     * 팝업 사용 유무
     * @return Boolean
     */
    fun getEnablePopupD(): Boolean {
        return attrs().enablePopup
    }


    // region Getter
    /**
     * 버튼 콤보 이미지
     * @return Array<String>
     */
    fun getButtonComboImageD(): Array<String> {
        // A new array is built, so callers changing the result do not alter the stored attribute
        // list.
        val list = arrayListOf<String>()
        for (item in attrs().buttonComboImage)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지
     * @return Array<String>
     */
    fun getGroupIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getGroupIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupIconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getGroupIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupIconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 옵션 이미지
     * @return Array<String>
     */
    fun getGroupOptionImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupOptionImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 선택된 데이타의 Index 값(그룹, 옵션 순) : 선택된 데이타가 없으면 -1
     * @return Array<String>
     */
    fun getGroupSelectIndexD(): Array<String> {
        // Returns [groupIndex, optionIndex] as strings, and each is "-1" when nothing is selected.
        val arr = arrayListOf<String>()
        arr.add(groupSelectedIndex.toString());
        arr.add(selectedIndex.toString());
        return arr.toTypedArray()
    }

    /**
     * 그룹 아이템 표시 개수
     * @return Int
     */
    fun getGroupShowCountD(): Int {
        // Returns 0 when no group show count is set.
        return attrs().groupShowCount ?: 0
    }

    /**
     * 아이콘 정렬
     * @return String
     */
    fun getIconAlignD(): String {
        return attrs().iconAlign.str
    }

    /**
     * 아이콘 이미지 높이
     * @return String
     */
    fun getIconHeightD(): String {
        return attrs().iconHeight.orgString
    }

    /**
     * 아이콘 이미지 목록
     * @return Array<String>
     */
    fun getIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지
     * @return String
     */
    fun getIconImgD(): String {
        return attrs().iconImg
    }

    /**
     * 아이콘간 간격 값
     * @return String
     */
    fun getIconMarginD(): String {
        return attrs().iconMargin.orgString
    }

    /**
     * 아이콘 선택시 이미지
     * @return String
     */
    fun getIconSelectedImg(): String {
        return attrs().iconSelectedImg
    }

    /**
     * 아이콘 이미지 너비
     * @return String
     */
    fun getIconWidthD(): String {
        return attrs().iconWidth.orgString
    }

    /**
     * 특정 위치(index)에 해당하는 DOption의 정보를 JSON 문자열로 반환합니다.
     *
     * 반환 JSON 형식은 아래와 같습니다.
     * {"group":"","data":{"key1":"value1"}}
     * // 또는
     * {"group":"optionGroupLabel","data":{"key1":"value1"}}
     *
     * - 지정한 index에 해당하는 DOption이 존재하지 않을 경우 빈 문자열("")을 반환합니다.
     *
     * @param index 접근할 DOption의 인덱스
     * @return index에 해당하는 DOption 정보를 JSON 문자열로 반환. 해당하는 DOption이 없으면 빈 문자열("") 반환
     */
    fun getItemByIndexD(index: Int): String {
        // Returns an empty string when no option matches the index.
        val dOption: DOption =
            findOption1(-1, index) ?: return "";

        val parent = dOption.compParentLayout
        return when (parent) {
            // optGroup 자식일 때와 아닐 때를 분기합니다.
            is DOptGroup -> {
                "{\"group\":\"${parent.attrs().label}\"," +
                        "\"data\":${dOption.keyValueListAsJsonString}}"
            }

            else ->
                "{\"group\":\"\",\"data\":${dOption.keyValueListAsJsonString}}"
        }
    }

    /**
     * 아이템 개수(그룹의 서브 아이템도 개수에 포함됨)
     * @return Int
     */
    fun getItemCountD(): Int {
        // This counts every child of a group, plus one for each top-level DOption. For example, a
        // group with 3 children and 2 loose options gives 5. Nested groups are not descended into.
        var cnt: Int = 0;
        for (child in childComponents) {
            when (child) {
                is DOptGroup -> {
                    cnt += child.childComponents.size;
                }

                is DOption -> {
                    cnt += 1;
                }
            }
        }
        return cnt;
    }

    /**
     * 리스트 표출 아이템 개수
     * @return Int
     */
    fun getItemShowCountD(): Int {
        // Returns 0 when no item show count is set.
        return attrs().itemShowCount ?: 0;
    }

    /**
     * 리스트 배경 이미지
     * @return Array<String>
     */
    fun getListBackgroundimageD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().listBackgroundimage)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 모든 옵션(그룹 내부 옵션 포함)을 {group, data} 형태의 JSON 문자열 배열로 반환
     *
     * @return 옵션별 JSON 문자열 배열
     */
    @Throws(JSONException::class)
    fun getListD(): Array<String> {
        // 결과를 표시할 문자열 빌더 생성
        val resultBuilder = StringBuffer("[")

        // 플래그 변수로 첫 번째 항목 여부 확인
        var isFirst: Boolean = true

        // 자식 컴포넌트 순회
        for (child in childComponents) {
            // Grouped options come first within their group's position, each tagged with the group
            // label. Groups are read one level deep.
            if (child is DOptGroup) {
                // 그룹 컴포넌트 처리
                val groupText = child.attrs()?.label ?: ""

                // 그룹 내의 모든 자식 DOption 처리
                for (subChild in child.childComponents) {
                    // Only DOption children of a group are listed here.
                    if (subChild is DOption) {
                        // 첫 번째 항목이 아닌 경우 쉼표 추가
                        if (!isFirst) {
                            // The isFirst flag puts commas only between items. With no options,
                            // the result is "[]" and an empty array is returned.
                            resultBuilder.append(",")
                        } else {
                            isFirst = false
                        }

                        // 그룹과 자식 항목을 함께 표시
                        resultBuilder.append("{group:\"")
                        resultBuilder.append(groupText)
                        resultBuilder.append("\",data:")
                        // 그룹 내부 DOption 정보 추가
                        resultBuilder.append(subChild.keyValueListAsJsonString)
                        resultBuilder.append("}")
                    }
                }
            } else if (child is DOption) {
                // 첫 번째 항목이 아닌 경우 쉼표 추가
                if (!isFirst) {
                    resultBuilder.append(",")
                } else {
                    isFirst = false
                }

                // 그룹이 없는 리스트 아이템 추가
                resultBuilder.append("{group:\"")
                // Options outside a group get an empty group name.
                resultBuilder.append("\",data:") // 그룹 없음
                resultBuilder.append(child.keyValueListAsJsonString)
                resultBuilder.append("}")
            }
        }

        resultBuilder.append("]");

        // 최종 결과를 문자열 배열로 반환
        return jsonArrayToStringArray(JSONArray(resultBuilder.toString()))
    }

    /**
     * 리스트 보여지는 위치 y 고정화
     * @return String
     */
    fun getListPositionYD(): String {
        return attrs().listPositionY.orgString
    }

    /**
     * 콤보 열기 배경 이미지 리스트
     * @return Array<String>
     */
    fun getMainBackgroundImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().mainBackgroundImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 최대 행 수
     * @return Int
     */
    fun getMaxLineD(): Int {
        return attrs().maxLine
    }

    /**
     * 옵션 아이콘 이미지 리스트
     * @return Array<String>
     */
    fun getOptionIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getOptionIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getOptionIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 이미지 목록
     * @return Array<String>
     */
    fun getOptionImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionImageList)
            list.add(item)
        return list.toTypedArray()
    }

    // endregion

    /**
     *
     * @return Unit
     */
    override fun destroyComponent() {
        super.destroyComponent();
        // Unregisters the config-change listener so App no longer refers to this destroyed
        // component.
        App.getInstance().removeOnConfigChangeListener(mOnConfigChangeListener)
    }

    /**
     * 팝업 뒤 배경을 bgOpacity 값만큼 어둡게 처리
     */
    fun PopupWindow.dimBehind() {
        // Call this only after the popup is shown. The root view's layout params are WindowManager
        // ones only once the popup window is attached, so the cast below needs that.
        val container = contentView.rootView
        val wm =
            contentView.context.getSystemService(
                Context.WINDOW_SERVICE
            ) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // dimAmount runs from 0 (no dimming) to 1 (fully dark), so bgOpacity is expected in that
        // range.
        p.dimAmount = attrs().bgOpacity
        // The flag and amount take effect only when the window layout is updated.
        wm.updateViewLayout(container, p)
    }


    /**
     * 팝업 닫기
     * @param doClear Boolean 닫은 뒤 팝업 참조를 해제할지 여부
     */
    fun dismiss(doClear: Boolean = false) {
        if (popupWindow != null) {
            // With animation, doClear is passed on to hideAnimation. Otherwise the popup closes at
            // once. The reference is kept by default so the popup can be reused, and it is dropped
            // only when doClear is true. This does nothing when no popup exists.
            if (attrs().enablePopup && attrs().useAnimation) {
                hideAnimation(doClear)
            } else {
                popupWindow?.dismiss()
                if (doClear) {
                    popupWindow = null
                }
            }
        }
    }
}
