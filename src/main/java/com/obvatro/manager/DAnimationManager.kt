/*
 * Runs view animations for callers that pass an identifier, and reports each finish as a core
 * event. Alpha, rotate and scale use view Animations that keep their final state. The header slide
 * and the translate use property animators. Every start method except the header slide puts the
 * identifier in the view's tag. The end listener reads the tag back, passes it to onAnimationStop
 * with the shared viewId, then clears it. Translate runs are also recorded in _animationViewList
 * so that clearAllAnimation can stop them together.
 */
package com.obvatro.manager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.DFloatingButton
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object DAnimationManager {

    /**
     * Sender id that onAnimationStop passes to Util.sendCoreEvent. It stays -1 until something
     * assigns it, and each finish event uses the value it holds when the animation ends.
     */
    var viewId: Int = -1
    /**
     * Mixed list of animated Views and their AnimatorSets, filled only by
     * startTranslateAnimationD. clearAllAnimation branches on each element's type and then empties
     * the list.
     */
    val _animationViewList = mutableListOf<Any>()
    /**
     * Read by isAnyAnimationRunning, which treats any value above zero as running.
     */
    val animatingDBodyCount = AtomicInteger(0)

    /**
     * 알파 애니메이션을 시작
     *
     * @param sAnimationId 애니메이션 식별자 (뷰 태그에 저장되어 종료 이벤트에 전달)
     * @param startCss 시작 상태
     * @param endCss 종료 상태
     * @param duration 애니메이션 구간 (초)
     */
    fun startAlphaAnimationD(sAnimationId: String?, startCss: Float, endCss: Float, duration: Float, _view: Any) {

        // The hard cast throws ClassCastException for a non-View, whereas the other start methods
        // ignore such input.
        val view: View = _view as View
        view.tag = sAnimationId
        val anim: Animation = AlphaAnimation(startCss, endCss)
        // Seconds become milliseconds, truncated: 0.25 gives 250 ms, and anything under 0.001
        // gives 0.
        anim.duration = (duration * 1000.0f).toLong()
        anim.fillAfter = true // 애니메이션이 끝난 후 최종 상태 유지


        anim.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // If the tag is null (no id given) or has been replaced by a non-String, the cast
                // throws; runCatching logs it and no finish event is sent.
                runCatching {
                    onAnimationStop(view.tag as String)
                    view.tag = null
                }.onFailure {
                    DLog.e(this, it.stackTraceToString())
                }
            }

            override fun onAnimationRepeat(animation: Animation) {


            }
        })
        view.startAnimation(anim)
    }
    fun startRotateAnimationD(sAnimationId: String?, startCss: Float, endCss: Float, duration: Float, _view: Any) {

        // Non-View input is ignored, with no animation and no event.
        if (_view is View) {
            val view = _view
            view.tag = sAnimationId
            val layoutParams = view.layoutParams
            // 피벗은 정수 나눗셈 결과를 사용
            val anim = RotateAnimation(startCss, endCss, (view.width / 2).toFloat(), (view.height / 2).toFloat())
            anim.duration = (duration * 1000.0f).toLong()
            anim.fillAfter = true // 애니메이션이 끝난 후 최종 상태 유지
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                // The as? cast skips the event when the tag is null or not a String, but the tag
                // is still cleared.
                override fun onAnimationEnd(animation: Animation) {

                    (view.tag as? String)?.let { onAnimationStop(it) }
                    view.tag = null
                }

                override fun onAnimationRepeat(animation: Animation) {


                }
            })
            view.startAnimation(anim)
        }
    }

    fun startScaleAnimationD(sAnimationId: String?, startCss: Float, endCss: Float, duration: Float, _view: Any) {

        if (_view is View) {
            val view = _view
            view.tag = sAnimationId
            // Applies the same factor on both axes and pivots on the top-left corner, since no
            // pivot is given; 1.0 to 0.5 shrinks the view toward that corner.
            val anim: Animation = ScaleAnimation(startCss, endCss, startCss, endCss)
            anim.duration = (duration * 1000.0f).toLong()
            anim.fillAfter = true // 애니메이션이 끝난 후 최종 상태 유지
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    (view.tag as? String)?.let { onAnimationStop(it) }
                    view.tag = null
                }

                override fun onAnimationRepeat(animation: Animation) {


                }
            })
            view.startAnimation(anim)
        }
    }

    fun startTopHeaderDirectionAnimationD(
        sAnimationId: String?,
        _sDirection: String,
        duration: Float,
        _view: Any
    ): Unit {

        // Returns without effect for non-Views, hidden views and any direction other than "up" or
        // "down".
        val view: View = _view as? View ?: return
        if(view.visibility!= View.VISIBLE){
            return
        }
        // With a height of 120, "up" slides translationY from -120 to 0 (into place) and "down"
        // slides it from 0 to -120 (out above).
        val range: Pair<Int, Int> = when(_sDirection){
            "up" -> Pair(-view.height, 0)
            "down" -> Pair(0, -view.height)
            else -> {
                return
            }
        }
        val (yFrom,yTo) = range
        // Stops any ViewPropertyAnimator running on the view; the AnimatorSet below is a separate
        // animator.
        view?.animate()?.cancel()

        // No tag is set and no listener is added, so this slide sends no finish event and
        // clearAllAnimation does not track it.
        val animatorSet = AnimatorSet()
        val ty = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, yFrom.toFloat(), yTo.toFloat())
        animatorSet.play(ty)
        animatorSet.duration = (duration * 1000.0f).toLong()
        animatorSet.start()
        return
    }
    fun startTranslateAnimationD(
        sAnimationId: String?,
        _StartRect: String,
        _sEndRect: String,
        duration: Float,
        _view: Any
    ): Unit {

        if (_view is View) {
            var view: View = _view
            // The tag goes on the outer view even when a DFloatingButton redirects the animation
            // to its mDDivTop, and the end listener reads it back from the outer view. A null id
            // becomes an empty string, so the finish event still fires.
            view.tag = sAnimationId ?: ""
            if(_view is DFloatingButton){
                view = _view.mDDivTop
            }
            // Measured on the view that is actually animated; the screen position includes any
            // translation it already has.
            val viewLocation = IntArray(2)
            view.getLocationOnScreen(viewLocation)


            val parent = view.parent
            // If the parent is not a ViewGroup, the method returns here with the tag already set
            // and nothing started.
            val parentView:ViewGroup = parent as? ViewGroup ?: return

            // Both rects must be JSON objects with x and y; a malformed string or a missing key
            // throws out of this method. The values are HTML pixels converted to native points.
            val startRect = JSONObject(_StartRect)
            val app = App.globalState
            val startX = Util.htmlPxToNativeIntPt(app.mainActivity,startRect["x"].toString().toFloat())
            val startY = Util.htmlPxToNativeIntPt(app.mainActivity,startRect["y"].toString().toFloat())

            val endRect = JSONObject(_sEndRect)

            val endX = Util.htmlPxToNativeIntPt(app.mainActivity,endRect["x"].toString().toFloat())
            val endY = Util.htmlPxToNativeIntPt(app.mainActivity,endRect["y"].toString().toFloat())

            val parentLocation = IntArray(2)
            parentView.getLocationOnScreen(parentLocation)

            // Offset of the view inside its parent, used as the starting translation.
            val startPositionX = viewLocation[0] - parentLocation[0]
            val startPositionY = viewLocation[1] - parentLocation[1]


            // The view and its set are appended on every call, repeats on the same view included,
            // until clearAllAnimation empties the list.
            _animationViewList.add(view)
            // The end is shifted by endX - startX: with an offset of 200, startX 50 and endX 150,
            // X runs from 200 to 300.
            var objectAnimatorX: ObjectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startPositionX.toFloat(), (startPositionX-startX+endX).toFloat() )
            var objectAnimatorY: ObjectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startPositionY.toFloat(), (startPositionY-startY+endY).toFloat() )

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(objectAnimatorX, objectAnimatorY)
            _animationViewList.add(animatorSet)

            // 애니메이션 지속 시간 설정
            animatorSet.duration = (duration * 1000.0f).toLong()

            // 애니메이션 리스너 등록
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Reads the outer _view's tag. A String sends the event and is cleared;
                    // anything else is left as it is.
                    val tag:Any? = _view.tag

                    if(tag is String){
                        onAnimationStop(tag)
                        _view.tag = null
                    }

                }
            })

            // 애니메이션 시작
            animatorSet.start()
        }
        return
    }

    /**
     * View entries lose any view Animation running on them, and Animator entries are cancelled.
     * Only views started through startTranslateAnimationD are in the list, so alpha, rotate and
     * scale runs on other views continue.
     */
    fun clearAllAnimation () {
        for (view in _animationViewList) {
            if(view is View) {
                view!!.clearAnimation()
            } else if (view is Animator) {
                // A cancelled translate animation stops where it is and reports its end at once.
                view.cancel()
            }
        }
        _animationViewList.clear()

    }

    /**
     * clearAnimation stops only view Animations (alpha, rotate, scale); property animators from
     * the header slide or the translate keep running. Non-Views are ignored.
     */
    fun cancelAnimationD(_view: Any) {
        val view: View? = _view as? View
        view?.clearAnimation()
    }
    fun isAnyAnimationRunning(): Boolean {
        return animatingDBodyCount.get() > 0
    }
     fun onAnimationStop(sAnimationId: String): Unit {
            // The payload is {"event_name":"onAnimationFinished","animationId":id}, sent with the
            // current viewId.
            val json = JSONObject()
            json.put("event_name", "onAnimationFinished")
            json.put("animationId", sAnimationId)
            Util.sendCoreEvent(viewId, -1, 1003, json.toString())
    }
}
