package com.obvatro.manager

import unnamed.GlobalDataModel

/**
 * 전역 데이터 모델의 easyMode 값에 따라 DPopupManager의 indicatorType 업데이트
 * 
 * @param globalModel 전역 데이터 모델 (easyMode 포함)
 */
suspend fun updateIndicatorType(globalModel: GlobalDataModel) {
    // easyMode shows the "lottie" indicator; otherwise "normal" is used.
    DPopupManager.setIndicatorType(if (globalModel.easyMode) {
        "lottie"
    } else {
        "normal"
    })
}
