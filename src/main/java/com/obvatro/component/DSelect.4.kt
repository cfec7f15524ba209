package com.obvatro.component

import android.graphics.drawable.Drawable
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DLog

open class DSelect() : DBaseViewGroupComponent(), DCommonLayoutProtocol, DCommonTextProtocol {

    var isSelectFocus = false
    var optionIconImageSizeList = arrayListOf<DValue>()
    var groupIconImageSizeList = arrayListOf<DValue>()
    var iconImageSizeList = arrayListOf<DValue>()
    var groupSelectedIndex = -1
    var selectedIndex = -1
    var duration = 250
    var groupImageDrawableList = arrayListOf<Drawable>()

    lateinit var hintText: DLabel

    override fun applyTagAttributes() {
        super.applyTagAttributes()

        with(attrs()) attributes@{
            // hintText is lateinit, so it must be assigned before this runs or the first access
            // throws. It reads the same attribute set, so its text attributes follow this
            // component's.
            hintText.setDTextAttributes(attrs())

            // String.toBoolean never throws and is true only for "true", in any case. setAutofitD
            // is called only when the value is true, so "false" does not call it.
            autofitD?.let {
                try {
                    this.autoFit = it.toBoolean()
                    if (this.autoFit) {
                        setAutofitD(this.autoFit)
                    }
                } catch (t: Throwable) {
                }
            }

            formatterD?.let {
                this.formatter = Util.convertStringToInt(this.formatterD, 0) ?: 0
            }

            pointNumD?.let {
                this.pointNum = Util.convertStringToInt(this.pointNumD, 0) ?: 0
            }

            // Inside this block, this@attributes is needed to reach attrs(), because the receiver
            // is style.
            with(style){
                fontSizeD?.let {
                    this@attributes.fontSize =
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10.0f)
                }
                textAlignD?.let {
                    this@attributes.textAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
                }
            }

            attrs().placeholderTextD?.let {
                this.placeholderText = it
            }
            this.placeholderTextAlignD?.let {
                this.placeholderTextAlign =
                    LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
            }
            this.placeholderVerticalAlignD?.let {
                this.placeholderVerticalAlign = TopMiddleBottom.getType(it, TopMiddleBottom.MIDDLE)
            }
            this.placeholderColorD?.let {
                attrs().placeholderColor = Util.convertRGBAStringToARGBInt(attrs().placeholderColorD, null)
            }
            this.placeholderWeightD?.let {
                this.placeholderWeight = it
                // The hint label gets the weight as a one-element array, separate from the main
                // text weight.
                hintText.setFontWeightArrayD(arrayOf(it))
            }


            // Empty strings are ignored, so an empty attribute cannot clear an icon already set.
            this.iconImgD?.let { if (0 < it.length) attrs().iconImg = it}
            this.iconSelectedImgD?.let { if (0 < it.length) attrs().iconSelectedImg = it}

            this.iconWidthD?.let{attrs().iconWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconHeightD?.let{attrs().iconHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconMarginD?.let{attrs().iconMargin = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconFrameWidthD?.let{attrs().iconFrameWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconAlignD?.let{attrs().iconAlign = LeftRight.getType(it, LeftRight.RIGHT) ?: LeftRight.RIGHT}

            // An index already held in attrs() is never overwritten here. A string that does not
            // parse yields -1.
            if (this.selectedIndexD != null && attrs().selectedIndex == -1) {
                attrs().selectedIndex = Util.convertStringToInt(this.selectedIndexD, -1) ?: -1
                this@DSelect.selectedIndex = attrs().selectedIndex
            }
            this.selectedColorD?.let{ attrs().selectedColor = Util.convertRGBAStringToARGBInt(attrs().selectedColorD, 0) }
            this.selectedBackgroundImageD?.let{ attrs().selectedBackgroundImageList = ArrayList(attrs().selectedBackgroundImageD!!.split("|")) }

            (if (this.itemShowCountD?.isBlank()  == true) null else this.itemShowCountD)?.let{ attrs().itemShowCount = Util.convertStringToInt(attrs().itemShowCountD, null) }
            (if (this.groupShowCountD?.isBlank()  == true) null else this.groupShowCountD)?.let{ attrs().groupShowCount = Util.convertStringToInt(attrs().groupShowCountD, null) }

            this.enablePopupD?.let{ attrs().enablePopup = Util.convertStringToBoolean(attrs().enablePopupD, false) }

            this.iconImageListD?.let{attrs().iconImageList = ArrayList(attrs().iconImageListD!!.split("|"))}
            this.symbolIconImgD?.let{attrs().symbolIconImg = attrs().symbolIconImgD!!}

            this.iconImagePositionD?.let{attrs().iconImagePosition = ArrayList(attrs().iconImagePositionD!!.split("|"))}
            this.iconImagePositionD?.let{attrs().iconImagePosition = ArrayList(attrs().iconImagePositionD!!.split("|"))}
            iconImageSizeD?.let{attrs().iconImageSize = ArrayList(attrs().iconImageSizeD!!.split("|"))
                if(attrs().iconImageSize.isNotEmpty()){
                    iconImageSizeList.clear()
                    // Blank segments are dropped, so "12||14" gives two sizes, not three.
                    iconImageSizeList.addAll(attrs().iconImageSize.filter { it.isNotBlank() }.map {
                        DValue.createWithString(it, DValue.UnitType.HTML_PT)
                    })
                }else if(!it.isBlank()){
                    iconImageSizeList.clear()
                    val tempValue = DValue.createWithString(it, DValue.UnitType.HTML_PT)
                    iconImageSizeList.add(tempValue)
                    iconImageSizeList.add(tempValue)
                }else{
                    DLog.i(this@DSelect, "iconImageSizeD invalid : "  + it)
                }
            }


            this.groupIconImageListD?.let {
                attrs().groupIconImageList = ArrayList(it.split("|"))
                groupImageDrawableList = Util.arrayListDrawable(attrs().groupIconImageList, false)
            }
            this.groupIconImagePositionD?.let{attrs().groupIconImagePosition = ArrayList(attrs().groupIconImagePositionD!!.split("|"))}
            (groupIconImageSizeD)?.let{attrs().groupIconImageSize = ArrayList(it.split("|"))
                if(attrs().groupIconImageSize.isNotEmpty()){
                    groupIconImageSizeList.clear()
                    groupIconImageSizeList.addAll(attrs().groupIconImageSize.filter { it.isNotBlank() }.map {
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
                    })
                }
            }


            optionIconImageListD?.let{attrs().optionIconImageList = ArrayList(attrs().optionIconImageListD!!.split("|"));}
            optionIconImagePositionD?.let{attrs().optionIconImagePosition = ArrayList(attrs().optionIconImagePositionD!!.split("|"));}
            (optionIconImageSizeD)?.let{attrs().optionIconImageSize = ArrayList(it.split("|"))
                if(attrs().optionIconImageSize.isNotEmpty()){
                    optionIconImageSizeList.clear()
                    optionIconImageSizeList.addAll(attrs().optionIconImageSize.filter { it.isNotBlank() }.map{
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
                    })
                }
            }
            listPositionYD?.let{attrs().listPositionY = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)}

            this.listBackgroundimageD?.let{attrs().listBackgroundimage = ArrayList(it.split("|")) }
            this.mainBackgroundImageListD?.let{attrs().mainBackgroundImageList = ArrayList(it.split("|")) }

            this.useParentDivD?.let{this.useParentDiv = it.toBoolean() }
            this.optionImageListD?.let{attrs().optionImageList = ArrayList(it.split("|")) }
            // The elvis applies only when groupOptionImageListD is null, since the let returns
            // Unit. In that case the group list is built from optionImageListD.
            this.groupOptionImageListD?.let{attrs().groupOptionImageList = ArrayList(it.split("|")) }
                ?: attrs().optionImageListD?.let { attrs().groupOptionImageList = ArrayList(it.split("|")) }
            this.useButtonComboD?.let{attrs().useButtonCombo = Util.convertStringToBoolean(it, false) }
            // Both selection flags follow enableButtonCombo together, so "false" also clears a
            // selection set earlier.
            this.enableButtonComboD?.let{attrs().enableButtonCombo = Util.convertStringToBoolean(it, false)
                if(attrs().enableButtonCombo){
                    isSelected  = true
                    isSelectFocus = true
                }else{
                    isSelected  = false
                    isSelectFocus = false
                }
            }
            this.buttonComboImageD?.let{attrs().buttonComboImage = ArrayList(it.split("|")) }


            //비활성화 시, 글자색 변경으로 강제 설정
            this.disableTextColor?.let{
                val temp = it.toInt()
                style.colorArray.disabled = temp
            }

            this.listAlignD?.let {
                try {
                    // An unknown value makes getType return null, and the !! throws. The catch
                    // logs it and listAlign keeps its previous value.
                    attrs().listAlign = LeftRight.getType(it)!!
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "listAlignD invalid : "  + t)
                }
            }
            this.listWidthD?.let{attrs().listWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)}

            // The format is "group|index". For example, "2|5" sets groupSelectedIndex 2 and
            // selectedIndex 5. Fewer than two entries leaves both unchanged. This runs after
            // selectedIndexD, so it overrides that value.
            this.groupSelectIndexD?.let {
                attrs().groupSelectIndex = ArrayList(it.split("|"))
                if (attrs().groupSelectIndex.size > 1) {
                    groupSelectedIndex = attrs().groupSelectIndex[0].toInt()
                    this@DSelect.selectedIndex = attrs().groupSelectIndex[1].toInt()
                }
            }

            //attributes 공통 style
            style.fontWeightArray.normalStr()?.let {
                // The enum drives fontWeight, while setFontWeight receives the raw string.
                fontWeight = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL) ?: NormaBoldItalic.NORMAL
                this@DSelect.setFontWeight(it)
            }
            style.letterSpacingD?.let{letterSpacing = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0.0f)}
            style.fontStyleD?.let{fontStyle = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL) ?: NormaBoldItalic.NORMAL}
            style.textDecorationD?.let {
                try {
                    // Same as listAlign: an unrecognised decoration is logged and textDecoration
                    // is left unchanged.
                    textDecoration = NoneUndrLine.getType(it)!!
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "textDecorationD invalid : "  + t)
                }
            }
            this.lineSpacingD?.let{ this@DSelect.setLineSpacingD(it) }

            this.useAnimationD?.let{this.useAnimation = it.toBoolean()}
            // animationDuration keeps the raw value even when toInt fails. duration then stays at
            // its previous value, 250 unless changed.
            this.animationDurationD?.let {
                try {
                    this.animationDuration = it
                    duration = this.animationDuration.toInt()
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "animationDurationD invalid : "  + t)
                }
            }
            // A value that does not parse keeps the current opacity.
            this.bgOpacityD?.let{this.bgOpacity = Util.convertStringToFloat(it, this.bgOpacity) ?: this.bgOpacity}
            this.selectOptionVisibleD?.let {attrs().selectOptionVisible = Util.convertStringToBoolean(it, true) }
            this.selectOptionCenterD?.let{attrs().selectOptionCenter = Util.convertStringToBoolean(it, true) }
            this.listScrollTopD?.let{attrs().listScrollTop  = Util.convertStringToBoolean(it, false) }
            this.maxPinCountD?.let{ attrs().maxPinCount = Util.convertStringToInt(it, null)}

        }


        // The hint is drawn last, so it picks up the weight and text attributes applied above.
        hintText.drawComponentD()


    }

}
