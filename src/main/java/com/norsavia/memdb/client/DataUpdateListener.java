/*
 * Callback that receives a tag group's updated tag names together with their parallel Data values.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;

public interface DataUpdateListener {
    public void dataUpdated(String groupName, String[] tagNames, Data[] values) throws Exception;
}
