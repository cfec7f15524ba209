/*
 * Helpers that build derived LiveData streams. Each combine overload starts a MediatorLiveData at
 * an initial value, listens to every source, and on any change folds the current accumulated value
 * with the latest value of every source through block, skipping the step until all are non-null.
 * Results pass through distinctUntilChanged, so equal results are not emitted again. merge
 * forwards whatever any source emits, and setOnEach copies each passing value into another
 * MutableLiveData.
 */
package com.tnkfactory.ad.ext

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

/**
 * RX의 combineLatest 비슷한 데이터 체인
 */
fun <T : Any, LIVE1, LIVE2, LIVE3, LIVE4, LIVE5> combine(initialValue: T,
                                                         liveData1: LiveData<LIVE1>,
                                                         liveData2: LiveData<LIVE2>,
                                                         liveData3: LiveData<LIVE3>,
                                                         liveData4: LiveData<LIVE4>,
                                                         liveData5: LiveData<LIVE5>,
                                                         block: (T, LIVE1, LIVE2, LIVE3, LIVE4, LIVE5) -> T): LiveData<T> {
    // Because block's result becomes the next accumulator, the output is a running fold rather
    // than a fresh combination of the sources.
    val mediator = MediatorLiveData<T>().apply {
        this.value = initialValue
    }
    // Each source gets its own new observer, so passing the same LiveData in two slots makes
    // addSource throw.
    listOf<LiveData<*>>(liveData1, liveData2, liveData3, liveData4, liveData5).forEach {
        mediator.addSource(it, object : Observer<Any?> {
            // The emitted value is ignored; every source's value field is read again instead.
            override fun onChanged(any: Any?) {
                val value = mediator.value
                val value1 = liveData1.value
                val value2 = liveData2.value
                val value3 = liveData3.value
                val value4 = liveData4.value
                val value5 = liveData5.value
                // Example: if liveData3 has never been set, changes to the others do nothing and
                // the mediator keeps initialValue.
                if (value != null && value1 != null && value2 != null && value3 != null && value4 != null && value5 != null) {
                    mediator.value = block.invoke(value, value1, value2, value3, value4, value5)
                }
            }
        })
    }
    // Sources are observed only while the returned LiveData has an active observer, and a block
    // result equal to the previous one emits nothing downstream.
    return Transformations.distinctUntilChanged(mediator)
}

/**
 * RX의 combineLatest 비슷한 데이터 체인
 */
fun <T : Any, LIVE1, LIVE2, LIVE3, LIVE4> combine(initialValue: T,
                                                  liveData1: LiveData<LIVE1>,
                                                  liveData2: LiveData<LIVE2>,
                                                  liveData3: LiveData<LIVE3>,
                                                  liveData4: LiveData<LIVE4>,
                                                  block: (T, LIVE1, LIVE2, LIVE3, LIVE4) -> T): LiveData<T> {
    val mediator = MediatorLiveData<T>().apply {
        this.value = initialValue
    }
    // Same fold as the five-source version, with four sources.
    listOf<LiveData<*>>(liveData1, liveData2, liveData3, liveData4).forEach {
        mediator.addSource(it, object : Observer<Any?> {
            override fun onChanged(any: Any?) {
                val value = mediator.value
                val value1 = liveData1.value
                val value2 = liveData2.value
                val value3 = liveData3.value
                val value4 = liveData4.value
                // All four source values must be non-null before block runs.
                if (value != null && value1 != null && value2 != null && value3 != null && value4 != null) {
                    mediator.value = block.invoke(value, value1, value2, value3, value4)
                }
            }
        })
    }
    return Transformations.distinctUntilChanged(mediator)
}

/**
 * RX의 combineLatest 비슷한 데이터 체인
 */
fun <T : Any, LIVE1, LIVE2, LIVE3> combine(initialValue: T,
                                           liveData1: LiveData<LIVE1>,
                                           liveData2: LiveData<LIVE2>,
                                           liveData3: LiveData<LIVE3>,
                                           block: (T, LIVE1, LIVE2, LIVE3) -> T): LiveData<T> {
    val mediator = MediatorLiveData<T>().apply {
        this.value = initialValue
    }
    // Same fold with three sources.
    listOf<LiveData<*>>(liveData1, liveData2, liveData3).forEach {
        mediator.addSource(it, object : Observer<Any?> {
            override fun onChanged(any: Any?) {
                val value = mediator.value
                val value1 = liveData1.value
                val value2 = liveData2.value
                val value3 = liveData3.value
                // A null in any one source blocks the whole update.
                if (value != null && value1 != null && value2 != null && value3 != null) {
                    mediator.value = block.invoke(value, value1, value2, value3)
                }
            }
        })
    }
    return Transformations.distinctUntilChanged(mediator)
}

/**
 * RX의 combineLatest 비슷한 데이터 체인
 */
fun <T : Any, LIVE1, LIVE2> combine(initialValue: T,
                                    liveData1: LiveData<LIVE1>,
                                    liveData2: LiveData<LIVE2>,
                                    block: (T, LIVE1, LIVE2) -> T): LiveData<T> {
    val mediator = MediatorLiveData<T>().apply {
        this.value = initialValue
    }
    // Same fold with two sources.
    listOf<LiveData<*>>(liveData1, liveData2).forEach {
        mediator.addSource(it, object : Observer<Any?> {
            override fun onChanged(any: Any?) {
                val value = mediator.value
                val value1 = liveData1.value
                val value2 = liveData2.value
                // The first update happens only once both sources hold non-null values.
                if (value != null && value1 != null && value2 != null) {
                    mediator.value = block.invoke(value, value1, value2)
                }
            }
        })
    }
    return Transformations.distinctUntilChanged(mediator)
}

/**
 * RX의 map 비슷한 데이터 체인
 */
fun <T : Any, LIVE1> combine(initialValue: T,
                             liveData1: LiveData<LIVE1>,
                             block: (T, LIVE1) -> T): LiveData<T> {
    // The mediator value starts non-null and block returns a non-null T, so in practice only
    // liveData1's value gates the call.
    val mediator = MediatorLiveData<T>().apply {
        this.value = initialValue
    }
    listOf<LiveData<*>>(liveData1).forEach {
        mediator.addSource(it, object : Observer<Any?> {
            override fun onChanged(any: Any?) {
                val value = mediator.value
                val value1 = liveData1.value
                if (value != null && value1 != null) {
                    mediator.value = block.invoke(value, value1)
                }
            }
        })
    }
    // With one source this acts like a map that also sees its own previous result.
    return Transformations.distinctUntilChanged(mediator)
}

/**
 * 여러 [LiveData] 들을 병합
 */
fun <T> merge(vararg liveDatas: LiveData<T>): LiveData<T> =
        MediatorLiveData<T>().also {
            // Each source's value, including the current one delivered when observation starts,
            // overwrites the merged value, so the last to emit wins.
            liveDatas.forEach { data ->
                it.addSource(data) { value ->
                    it.value = value
                }
            }
        }

/**
 * Throws when no value is set or when null was set; for a nullable T the two cases look the same.
 */
fun <T> LiveData<T>.requireValue(): T =
        this.value ?: throw IllegalArgumentException("Required value was null.")

fun <T> LiveData<T>.setOnEach(mutableLiveData: MutableLiveData<T>): LiveData<T> {
    // The copy into mutableLiveData runs inside the map function, so it happens only while the
    // returned LiveData is observed, once per upstream emission.
    return Transformations.map(this) {
        // Assigning value must happen on the main thread, where map functions are called.
        mutableLiveData.value = it
        it
    }
}
