/*
 * Four void callbacks, for destroy, pause, resume and activity results, that an implementing store
 * must handle.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * The activity events that the host app hands on to its store.
 */
public interface IStoreEventListener {

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void pause();

    void resume();
}
