/*
 * Shared base of the DAOs: keeps the Context and the SdkProcess that picks which SdkPreferences
 * instance they use.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.core.SdkProcess;

abstract class BaseDao {

    protected Context context;
    protected SdkProcess storageType;

    protected BaseDao(Context context, SdkProcess storageType) {
        this.context = context;
        this.storageType = storageType;
    }

}
