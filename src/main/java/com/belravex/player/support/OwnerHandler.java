/*
 * A Handler that holds its owner only through a weak reference, so queued messages do not keep the
 * owner alive. getOwner returns null once the owner is collected.
 */
package com.belravex.player.support;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class OwnerHandler<T> extends Handler{

    private WeakReference<T> mOwner;

    public OwnerHandler(T owner,Looper looper){
        super(looper);
        mOwner = new WeakReference<T>(owner);
    }

    public OwnerHandler(T owner){
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner(){
        return mOwner.get();
    }
}
