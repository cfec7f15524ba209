/*
 * Holds UI state that outlives a fragment: a show or hide behavior, a one-shot fragment action
 * wrapped in Event, and a JavaScript string, each exposed as read-only LiveData. It also forwards
 * fragment replacement requests to an optional FragmentStateListener. All LiveData fields are set
 * to neutral values in the constructor, so observers receive NONE or "" first.
 */
package com.zentetro.sdk.presentation.main;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel {
    public interface FragmentStateListener {
        void replaceFragment(Fragment fragment);
    }

    public enum BEHAVIOR {
        NONE, HIDE_REQUEST, SHOW_REQUEST
    }

    public enum FRAGMENT_ACTION {
        NONE, STT_INIT, STT_STOP, TTS_STOP
    }

    private FragmentStateListener fragmentStateListener;

    public void setFragmentStateListener(FragmentStateListener fragmentStateListener) {
        this.fragmentStateListener = fragmentStateListener;
    }

    /**
     * Does nothing when no listener is set, so requests made before setFragmentStateListener are
     * dropped.
     */
    public void updateFragmentState(Fragment fragment) {
        if (fragmentStateListener != null) {
            fragmentStateListener.replaceFragment(fragment);
        }
    }

    private MutableLiveData<BEHAVIOR> _behavior;
    private MutableLiveData<Event<FRAGMENT_ACTION>> _fragmentAction;
    private MutableLiveData<String> _javascriptCall;

    public Intent intent = new Intent();
    public String utterance = "";
    public boolean loading = false;

    public MainViewModel() {
        _behavior = new MutableLiveData<>();
        _fragmentAction = new MutableLiveData<>();
        _javascriptCall = new MutableLiveData<>();

        _behavior.setValue(BEHAVIOR.NONE);
        _fragmentAction.setValue(new Event<>(FRAGMENT_ACTION.NONE));
        _javascriptCall.setValue("");
    }

    public LiveData<BEHAVIOR> getBehavior() {
        return _behavior;
    }

    public LiveData<Event<FRAGMENT_ACTION>> getFragmentAction() {
        return _fragmentAction;
    }

    public LiveData<String> getJavascriptCall() {
        return _javascriptCall;
    }

    /**
     * These setters use setValue, which LiveData only allows on the main thread.
     */
    public void setBehavior(BEHAVIOR behavior) {
        _behavior.setValue(behavior);
    }

    /**
     * Wraps each action in a new Event, so observers that resubscribe, for example after rotation,
     * do not act on an action they already consumed.
     */
    public void setFragmentAction(FRAGMENT_ACTION fragmentAction) {
        _fragmentAction.setValue(new Event<>(fragmentAction));
    }

    public void setJavascript(String script) {
        _javascriptCall.setValue(script);
    }


    /**
     * Lets a LiveData value be consumed once. The first getContentIfNotHandled call returns the
     * content and marks it handled; every later call returns null. For a STT_STOP event, the first
     * observer gets STT_STOP and a second observer reading the same event gets null.
     */
    public static class Event<T> {
        private final T content;
        private boolean hasBeenHandled;

        public Event(T content) {
            this.content = content;
            this.hasBeenHandled = false;
        }

        public T getContentIfNotHandled() {
            if (hasBeenHandled) return null;
            hasBeenHandled = true;
            return content;
        }

        /**
         * Reports the flag without changing it, unlike getContentIfNotHandled.
         */
        public boolean hasBeenHandled() {
            return hasBeenHandled;
        }
    }
}
