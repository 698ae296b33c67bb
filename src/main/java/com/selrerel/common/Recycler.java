/*
 * Pools objects in a last-in-first-out stack: get returns the most recently recycled object, or
 * calls onCreate when the pool is empty, and recycle hands an object back for reuse.
 */
package com.selrerel.common;

import java.util.Stack;

public abstract class Recycler<T> {

   private Stack<T> mobjectPool = new Stack<T>();

    public T get() {
        if (mobjectPool.empty()) {
            return onCreate();
        }

        return mobjectPool.pop();
    }

    public void recycle(T pool_object) {
        mobjectPool.push(pool_object);
    }

    protected abstract T onCreate();

    public void onDestroy() {
        // Open for extension.
    }

    protected Stack<T> getRecycledObjects(){
        return mobjectPool;
    }
}
