/*
 * Declares the Active Objects table of access records: which user, from which IP address, did
 * which action on which content (type, id and display name) at what time, plus the URL path and a
 * free-text searchable string. Each getter/setter pair maps one column, and @Indexed marks the
 * columns that carry an index.
 */
package com.pelneto.accesslog.common.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

public interface AccessRecordEntity extends Entity
{
    @Indexed
    public String getUser();

    public void setUser(String user);

    @Indexed
    public long getTime();

    public void setTime(long time);

    @Indexed
    public String getIpAddress();

    public void setIpAddress(String ipAddress);

    @Indexed
    public String getContentType();

    public void setContentType(String contentType);

    public String getContentId();

    public void setContentId(String contentId);

    @Deprecated
    public String getContentDisplayName();

    @Deprecated
    public void setContentDisplayName(String contentDisplayName);

    @Indexed
    @StringLength(281)
    public String getNewContentDisplayName();

    public void setNewContentDisplayName(String contentDisplayName);

    @Indexed
    public String getAction();

    public void setAction(String action);

    /**
     * The searchable string and the URL path have unlimited length and no index, unlike the other
     * text columns.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getSearchableString();

    public void setSearchableString(String searchableString);

    @StringLength(StringLength.UNLIMITED)
    public String getUrlPath();

    public void setUrlPath(String urlPath);

}
