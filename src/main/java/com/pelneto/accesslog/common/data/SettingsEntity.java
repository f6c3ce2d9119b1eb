/*
 * ActiveObjects row for one setting: a text key and a value column declared with unlimited length.
 */
package com.pelneto.accesslog.common.data;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface SettingsEntity extends Entity {

    String getKey();

    void setKey(String key);

    String getValue();

    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);
}
