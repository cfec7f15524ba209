/*
 * Supplies the widget's collection views: Android binds this RemoteViewsService and calls
 * onGetViewFactory, which builds a new HeroWidgetFactory from the application context and that
 * call's intent.
 */
package com.obvatro.widget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class HeroWidgetService extends RemoteViewsService {
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    //リモートビューに表示するViewFactory
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HeroWidgetFactory(getApplicationContext(), intent);
    }
}
