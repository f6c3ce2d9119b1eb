// Stand-in for the outside API com.atlassian.confluence.pages.Attachment (Confluence pages).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A file attached to some content (its container). As in Confluence, the file name is the title.
 * Equality is that of {@link com.atlassian.confluence.core.ConfluenceEntityObject}: same class, same id.
 */
public class Attachment extends ContentEntityObject
{
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private String downloadPath;

    public Attachment()
    {
    }

    @Override
    public String getType()
    {
        return CONTENT_TYPE;
    }

    public ContentEntityObject getContainer()
    {
        return container;
    }

    public void setContainer(ContentEntityObject container)
    {
        this.container = container;
    }

    /** Same as {@link #getTitle()}. */
    public String getFileName()
    {
        return getTitle();
    }

    /** Same as {@link #setTitle(String)}. */
    public void setFileName(String fileName)
    {
        setTitle(fileName);
    }

    /**
     * The set download path, or by default
     * {@code /download/attachments/<containerId>/<encoded file name>?version=<version>&api=v2}.
     */
    public String getDownloadPath()
    {
        return downloadPath != null ? downloadPath : getDownloadPathWithoutVersion() + "?version=" + getVersion() + "&api=v2";
    }

    public void setDownloadPath(String downloadPath)
    {
        this.downloadPath = downloadPath;
    }

    private String getDownloadPathWithoutVersion()
    {
        String fileName = getFileName() != null ? getFileName() : "";
        return "/download/attachments/" + (container != null ? container.getId() : 0) + "/"
            + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    protected String getDefaultUrlPath()
    {
        return getDownloadPathWithoutVersion();
    }
}
